package media;

/**
 * GL state switches shared by the renderers.
 */
public class RenderFlags {
    /** GL_UNPACK_ROW_LENGTH / GL_PACK_ROW_LENGTH exist only in GLES 3; the renderers run on GLES 2. */
    public static boolean skipRowLength = true;
}
