package unnamed;

import android.os.Parcel;

/**
 * Writes field headers: (length << 16) | id for a fixed-length field, or id | 0xFFFF0000 and then
 * the length for a variable-length one. A null value writes no field.
 */
public abstract class SafeParcelWriter {
    /** Opens a variable-length field and returns where its data starts. */
    public static int beginField(int id, Parcel dest) {
        dest.writeInt(id | 0xFFFF0000);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    /** Closes the field opened at start by writing its length. */
    public static void finishField(int start, Parcel dest) {
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

    public static void writeHeader(Parcel dest, int id, int length) {
        dest.writeInt((length << 16) | id);
    }

    public static void writeByteArray(Parcel dest, int id, byte[] value) {
        if (value != null) {
            int start = beginField(id, dest);
            dest.writeByteArray(value);
            finishField(start, dest);
        }
    }

    public static void writeString(Parcel dest, int id, String value) {
        if (value != null) {
            int start = beginField(id, dest);
            dest.writeString(value);
            finishField(start, dest);
        }
    }
}
