package app.media;

/**
 * Marks an API that may still change.
 */
public @interface ExperimentalApi {
}
