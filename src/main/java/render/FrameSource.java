package render;

/**
 * Source of the frames a VideoSurfaceView renderer draws; the renderer reads the video itself, so
 * nothing is asked of it yet.
 */
public interface FrameSource {
}
