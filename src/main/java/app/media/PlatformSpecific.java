package app.media;

/**
 * Marks code written for this platform only.
 */
public @interface PlatformSpecific {
}
