/*
 * Holds two strings and writes them as fields 1 and 2 between beginField and finishField.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringPairParcelable extends AbstractSafeParcelable {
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

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // beginField returns the start position that finishField needs, so both string writes must
        // stay between these two calls.
        int objectStart = SafeParcelWriter.beginField(20293, dest);
        SafeParcelWriter.writeString(dest,1,first);
        SafeParcelWriter.writeString(dest,2,second);
        SafeParcelWriter.finishField(objectStart,dest);
    }
}
