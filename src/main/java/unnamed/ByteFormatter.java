package unnamed;

import java.util.function.Function;

/** Merged byte-to-text transforms, chosen by number. */
public final class ByteFormatter implements Function<Byte, CharSequence> {
    public final int id;

    public ByteFormatter(int id) {
        this.id = id;
    }

    @Override
    public CharSequence apply(Byte b) {
        switch (id) {
            case 7:
                // Two lowercase hex digits, as in a SHA-256 hex string.
                return String.format("%02x", b);
            default:
                throw new IllegalArgumentException("unknown byte formatter " + id);
        }
    }
}
