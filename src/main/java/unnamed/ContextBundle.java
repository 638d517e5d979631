package unnamed;

import android.content.Context;

public final class ContextBundle {
    public final Context context;
    public final TimeSource firstClock;
    public final TimeSource secondClock;

    public ContextBundle(Context context, TimeSource firstClock, TimeSource secondClock) {
        this.context = context;
        this.firstClock = firstClock;
        this.secondClock = secondClock;
    }
}
