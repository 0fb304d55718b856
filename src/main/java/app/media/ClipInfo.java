package app.media;

/**
 * A sticker of a draft (stickers table), also an added sticker in the video editor's list.
 * Database row: startIndex holds the draft id, speed the type (0 image, 1 text), width the text
 * colour and height the text font. Editor: index is the position in the sticker view.
 */
public class ClipInfo {
    public int startIndex;
    public String label;
    public long startTimeUs;
    public long endTimeUs;
    public int speed;
    public int width;
    public int height;
    public int index;
    public boolean enabled;
    private String matrix;

    public ClipInfo(int startIndex, String label, String matrix, long startTimeUs, long endTimeUs, int speed) {
        this.startIndex = startIndex;
        this.label = label;
        this.matrix = matrix;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.speed = speed;
    }

    public ClipInfo(int index, String label) {
        this.index = index;
        this.label = label;
    }

    public String matrixToString() {
        return matrix;
    }
}
