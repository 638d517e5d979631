package unnamed;

public interface fn0 {
    void encode(Object value, Object ctx);
}
