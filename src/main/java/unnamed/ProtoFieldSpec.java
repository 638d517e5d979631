package unnamed;

/** A field's protobuf encoding: the type its descriptors are registered under. */
public interface ProtoFieldSpec {
}
