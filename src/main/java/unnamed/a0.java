package unnamed;

import android.os.Parcelable;

/** A parcelable written with ra2's field headers. */
public abstract class a0 implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
