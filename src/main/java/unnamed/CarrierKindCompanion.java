package unnamed;

/**
 * CarrierKind's companion object; it holds no members.
 */
public final class CarrierKindCompanion {
}
