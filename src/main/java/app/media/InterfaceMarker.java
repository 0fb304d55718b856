package app.media;

/**
 * Marks a contract interface.
 */
public @interface InterfaceMarker {
}
