/*
 * Holds the single static object that render threads share as a monitor.
 */
package media;

/**
 * The one monitor that the renderers wait on in stop() and that the preload thread notifies once
 * it has freed its bitmaps (also app.media.Renderer.lock and Renderer.RELEASE_LOCK).
 */
public class RenderLock {
    public static final Object lock = new Object();
}
