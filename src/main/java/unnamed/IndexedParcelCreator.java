/*
 * Checks the object header, then reads the fields one after another up to the header's end
 * position, keeping recognized values in locals. It then builds the object that number selects;
 * newArray picks the array type the same way.
 */
package unnamed;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Merged creators, told apart by number: 9 reads MixedFlagsParcelable, 16 StringPairParcelable.
 * Fields are read by id from SafeParcelWriter's headers; an unknown id is skipped.
 */
@SuppressWarnings("rawtypes")
public final class IndexedParcelCreator implements Parcelable.Creator {
    public final int number;

    public IndexedParcelCreator(int number) {
        this.number = number;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        int header = in.readInt();
        // The low 16 bits of a header are an id, and the object header must carry 20293; otherwise
        // no field is read.
        if ((header & 0xFFFF) != 20293) {
            throw new BadParcelableException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        int end = fieldEnd(in, header);
        // A field that is absent from the parcel keeps its default of false, null or 0.
        boolean firstFlag = false, secondFlag = false, thirdFlag = false;
        byte[] data = null;
        float value = 0;
        String first = null, second = null;
        while (in.dataPosition() < end) {
            header = in.readInt();
            int fieldEnd = fieldEnd(in, header);
            // Example: creator 16 reading field 2 lands on case 1602.
            switch (number * 100 + (header & 0xFFFF)) { // creator number, then field id
                case 901: firstFlag = in.readInt() != 0; break;
                case 902: data = in.createByteArray(); break;
                case 903: secondFlag = in.readInt() != 0; break;
                case 904: value = in.readFloat(); break;
                case 905: thirdFlag = in.readInt() != 0; break;
                case 1601: first = in.readString(); break;
                case 1602: second = in.readString(); break;
                default: break;
            }
            // Seeking to fieldEnd after every field skips unknown ids and any unread bytes, which
            // keeps reading aligned with the headers.
            in.setDataPosition(fieldEnd);
        }
        // Ending anywhere but end means a field length ran past the object's declared size.
        if (in.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
        switch (number) {
            case 9:
                return new MixedFlagsParcelable(firstFlag, data, secondFlag, value, thirdFlag);
            case 16:
                return new StringPairParcelable(first, second);
            default:
                throw new IllegalStateException("IndexedParcelCreator " + number);
        }
    }

    /** Reads the length after a field header and returns where the field ends. */
    private static int fieldEnd(Parcel in, int header) {
        // The high 16 bits give the length, e.g. header 0x00040001 is field 1 with 4 bytes. The
        // value 0xFFFF means the real length follows as a separate int.
        int length = header >>> 16;
        if (length == 0xFFFF) {
            length = in.readInt();
        }
        return in.dataPosition() + length;
    }

    @Override
    public Object[] newArray(int size) {
        switch (number) {
            case 9:
                return new MixedFlagsParcelable[size];
            case 16:
                return new StringPairParcelable[size];
            default:
                throw new IllegalStateException("IndexedParcelCreator " + number);
        }
    }
}
