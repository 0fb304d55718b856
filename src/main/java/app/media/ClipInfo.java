/*
 * A plain mutable record with two constructors. The draft one fills the stored sticker columns,
 * and the editor one sets only index and label, leaving times, type and draftId at zero. The
 * matrix is kept as the string it was given and is returned unchanged by matrixToString.
 */
package app.media;

/**
 * A sticker of a draft (stickers table; type 0 image, 1 text, whose colour and font textColor and
 * textFont hold), also an added sticker in the video editor's list, where index is its position
 * in the sticker view.
 */
public class ClipInfo {
    public int draftId;
    public String label;
    public long startTimeMs;
    public long endTimeMs;
    public int type;
    public int textColor;
    public int textFont;
    public int index;
    public boolean enabled;
    private String matrix;

    public ClipInfo(int draftId, String label, String matrix, long startTimeMs, long endTimeMs, int type) {
        this.draftId = draftId;
        this.label = label;
        this.matrix = matrix;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.type = type;
    }

    public ClipInfo(int index, String label) {
        this.index = index;
        this.label = label;
    }

    public String matrixToString() {
        return matrix;
    }
}
