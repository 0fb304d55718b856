package render;

/**
 * The frame source used when the caller has no other: the renderer's own video player.
 */
public class DefaultFrameSource implements FrameSource {
}
