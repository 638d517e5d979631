package unnamed;

public interface k9 {
    Object resolve(j9 completer);
}
