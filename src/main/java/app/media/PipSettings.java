package app.media;

/**
 * Settings of a PIP layout; the view only hands it on to PipLayoutUtils.resetLayout.
 */
public class PipSettings {
}
