package app.media;

public interface ModelResolver {

    /**
     * Implementations must return a non-null result for every non-null request.
     */
    @NonNullable
    ModelResult resolve(@NonNullable ModelRequest request);
}
