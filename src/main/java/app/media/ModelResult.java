package app.media;

/**
 * What a ModelResolver returns for a request.
 */
public class ModelResult {
}
