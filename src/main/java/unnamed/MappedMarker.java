package unnamed;

/** Marks a map entry that can be changed. */
public interface MappedMarker {
}
