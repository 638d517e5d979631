package unnamed;

/**
 * Stand-in for the Flutter engine's reply type, as the handlers receive it.
 */
public interface MethodResult {
}
