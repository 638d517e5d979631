/*
 * Carries three booleans, a byte array and a float, and writes them through SafeParcelWriter as
 * one object with field ids 1 to 5 in constructor order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class MixedFlagsParcelable extends AbstractSafeParcelable {
    public final boolean firstFlag;
    public final byte[] data;
    public final boolean secondFlag;
    public final float value;
    public final boolean thirdFlag;

    public MixedFlagsParcelable(
            boolean firstFlag,
            byte[] data,
            boolean secondFlag,
            float value,
            boolean thirdFlag) {
        this.firstFlag = firstFlag;
        this.data = data;
        this.secondFlag = secondFlag;
        this.value = value;
        this.thirdFlag = thirdFlag;
    }

    public static final Parcelable.Creator<MixedFlagsParcelable> CREATOR = new IndexedParcelCreator(9);

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // finishField needs the start position that beginField returns, so every field write must
        // sit between these two calls.
        int objectStart = SafeParcelWriter.beginField(20293, dest);
        // Each boolean is written as the int 1 or 0 after a header giving its id and size 4; the
        // float uses the same 4-byte header.
        SafeParcelWriter.writeHeader(dest,1,4);
        dest.writeInt(firstFlag ? 1 : 0);
        SafeParcelWriter.writeByteArray(dest,2,data);
        SafeParcelWriter.writeHeader(dest,3,4);
        dest.writeInt(secondFlag ? 1 : 0);
        SafeParcelWriter.writeHeader(dest,4,4);
        dest.writeFloat(value);
        SafeParcelWriter.writeHeader(dest,5,4);
        dest.writeInt(thirdFlag ? 1 : 0);
        SafeParcelWriter.finishField(objectStart,dest);
    }
}
