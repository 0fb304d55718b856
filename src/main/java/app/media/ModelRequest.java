package app.media;

/**
 * The request a ModelResolver resolves.
 */
public class ModelRequest {
}
