/*
 * A mutable record mirroring one drafts row. The no-argument constructor leaves every field at its
 * default, and the full one sets every field except selected.
 */
package app.media;

/**
 * A saved slideshow draft (drafts table); its slides, musics and stickers refer to it by id.
 */
public class Draft {
    public int id;
    public int videoRatio;
    public long duration;
    public int framePosition;
    public String background;
    public int radiusBlur;
    public String imagePreview;
    public long createdAt;
    public boolean exported;
    public String videoBlendPath;
    public int frameAnimPosition;
    /**
     * Neither constructor sets this, so it starts false.
     */
    public boolean selected;

    public Draft() {
    }

    public Draft(int id, int videoRatio, long duration, int framePosition, String background, int radiusBlur,
                 String imagePreview, long createdAt, boolean exported, String videoBlendPath, int frameAnimPosition) {
        this.id = id;
        this.videoRatio = videoRatio;
        this.duration = duration;
        this.framePosition = framePosition;
        this.background = background;
        this.radiusBlur = radiusBlur;
        this.imagePreview = imagePreview;
        this.createdAt = createdAt;
        this.exported = exported;
        this.videoBlendPath = videoBlendPath;
        this.frameAnimPosition = frameAnimPosition;
    }
}
