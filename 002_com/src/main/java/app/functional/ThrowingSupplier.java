package app.functional;

/**
 * Yields a value of type T; E is bounded to Throwable subtypes.
 */
public interface ThrowingSupplier<T, E extends Throwable> {

    /**
     * Gets a result.
     *
     * @return a result
     */
    T get();
}
