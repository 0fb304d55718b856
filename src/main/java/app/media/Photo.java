/*
 * Holds one saved photo row plus a selected flag used only by the UI. Ordering is delegated to
 * VideoItem.compare with title and creation time, so photos sort by the same rule as videos.
 */
package app.media;

/**
 * A saved photo (photos table). Sorted by title or time as VideoItem.sortBy and sortOrder say.
 */
public class Photo implements Comparable<Photo> {
    public int id;
    public String title;
    public String path;
    public long createdAt;
    public boolean selected;

    public Photo() {
    }

    public Photo(int id, String title, String path, long createdAt) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.createdAt = createdAt;
    }

    @Override
    public int compareTo(Photo other) {
        return VideoItem.compare(title, createdAt, other.title, other.createdAt);
    }
}
