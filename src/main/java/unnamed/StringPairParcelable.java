package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringPairParcelable extends a0 {
    public final String first;
    public final String second;

    public StringPairParcelable(
            String first,
            String second
    ) {
        this.first = first;
        this.second = second;
    }

    public static final Parcelable.Creator<StringPairParcelable> CREATOR = new IndexedParcelCreator(16);

    /**
     * Field ids 1 and 2 identify first and second. The position from the opening call must be
     * passed to the closing call last.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int objectStart = ra2.g(20293, dest);
        ra2.c(dest,1,first);
        ra2.c(dest,2,second);
        ra2.h(objectStart,dest);
    }
}
