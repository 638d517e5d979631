package unnamed;

import android.database.Cursor;

/** A cursor that is requeried on change when requeryEnabled; requeried is the last outcome. */
public abstract class CursorSource {
    public Cursor cursor;
    public boolean requeryEnabled;
    public boolean requeried;
}
