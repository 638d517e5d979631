package unnamed;

import android.os.Parcelable;

/** A parcelable written with SafeParcelWriter's field headers. */
public abstract class AbstractSafeParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
