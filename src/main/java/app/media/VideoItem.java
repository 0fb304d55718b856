/*
 * Plain mutable record of a stored video. Its ordering comes from the static sortBy and sortOrder
 * fields, so changing them changes every later sort.
 */
package app.media;

/**
 * A saved video (videos table). The static sort settings are shared by every video and photo list.
 */
public class VideoItem implements Comparable<VideoItem> {
    /** 0 title, 1 time. */
    public static int sortBy = 1;
    /** 0 ascending, 1 descending. */
    public static int sortOrder = 1;

    public int id;
    public String title;
    public String path;
    public long duration;
    public String resolution;
    public long createdAt;
    public boolean selected;

    public VideoItem() {
    }

    public VideoItem(int id, String title, String path, long duration, String resolution, long createdAt) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
        this.createdAt = createdAt;
    }

    @Override
    public int compareTo(VideoItem other) {
        return compare(title, createdAt, other.title, other.createdAt);
    }

    /**
     * A null title compares as the text "null". With the defaults, sortBy 1 and sortOrder 1,
     * createdAt 100 against 200 gives Long.compare -1, which is negated to 1, so newer videos come
     * first.
     */
    static int compare(String title, long createdAt, String otherTitle, long otherCreatedAt) {
        int result = sortBy == 0
                ? String.valueOf(title).compareToIgnoreCase(String.valueOf(otherTitle))
                : Long.compare(createdAt, otherCreatedAt);
        return sortOrder == 1 ? -result : result;
    }
}
