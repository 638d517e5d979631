package unnamed;

import android.os.Parcel;

/**
 * Writes field headers: (length << 16) | id for a fixed-length field, or id | 0xFFFF0000 and then
 * the length for a variable-length one. A null value writes no field.
 */
public abstract class ra2 {
    /** Opens a variable-length field and returns where its data starts. */
    public static int g(int id, Parcel dest) {
        dest.writeInt(id | 0xFFFF0000);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    /** Closes the field opened at start by writing its length. */
    public static void h(int start, Parcel dest) {
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

    public static void i(Parcel dest, int id, int length) {
        dest.writeInt((length << 16) | id);
    }

    public static void a(Parcel dest, int id, byte[] value) {
        if (value != null) {
            int start = g(id, dest);
            dest.writeByteArray(value);
            h(start, dest);
        }
    }

    public static void c(Parcel dest, int id, String value) {
        if (value != null) {
            int start = g(id, dest);
            dest.writeString(value);
            h(start, dest);
        }
    }
}
