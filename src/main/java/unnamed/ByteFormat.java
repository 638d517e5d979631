/*
 * Formats a byte by numbered kind; 14 gives two lowercase hex digits and any other kind throws.
 */
package unnamed;

/** Byte formatters; 14: two lowercase hex digits. */
public final class ByteFormat {
    public final int kind;

    public ByteFormat(int kind) {
        this.kind = kind;
    }

    public String format(byte value) {
        switch (kind) {
            case 14:
                // -1 masks to 255, giving ff.
                return String.format("%02x", value & 0xff);
            default:
                throw new IllegalArgumentException("ByteFormat " + kind);
        }
    }
}
