/*
 * Implements one content observer with two modes, picked by constructor: mode 0 requeries a
 * CursorHolder's open cursor when requery is enabled, and mode 1 asks a Refresher to refresh when
 * it has a loader.
 */
package unnamed;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public final class ChangeObserver extends ContentObserver {
	/**
	 * Selects the branch in onChange and fixes how target is cast.
	 */
	public final int kind;
	public final Object target;

    public ChangeObserver(CursorHolder holder) {
		// The Handler is created on the calling thread, so that thread needs a Looper.
		super(new Handler());
		kind = 0;
		target = holder;
	}

	@Override
	public final boolean deliverSelfNotifications() {
		switch (kind) {
			case 0:
				return true;
			default:
				return true;
		}
	}

	@Override
	public final void onChange(boolean selfChange) {
		switch (kind) {
			case 0: {
				CursorSource holder = (CursorHolder) target;
				if (holder.requeryEnabled) {
					Cursor cursor = holder.cursor;
					if (cursor != null && !cursor.isClosed()) {
						holder.requeried = holder.cursor.requery();
					}
				}
				return;
			}
			default: {
				super.onChange(selfChange);
				Refresher cursorAdapter = (Refresher) target;
				if (cursorAdapter.loader != null) {
					cursorAdapter.refresh();
				}
				return;
			}
		}
	}

    public ChangeObserver(Refresher owner, Handler handler) {
		super(handler);
		kind = 1;
		target = owner;
	}
}
