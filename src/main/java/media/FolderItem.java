/*
 * Holds one folder's id, name, path, date and selection flag along with lists of its images and
 * videos. It also provides comparators that sort folders by name or by date in either direction.
 */
package media;

import app.media.ImageItem;
import app.media.VideoItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A media folder of the device with the images or videos found in it.
 */
public class FolderItem {
    public long id;
    public String name;
    public String path;
    public long dateAdded;
    public boolean selected;
    public List<ImageItem> images = new ArrayList<>();
    public List<VideoItem> videos = new ArrayList<>();

    public FolderItem(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    /**
     * key 0 name (case-insensitive), 1 dateAdded; order 0 ascending, 1 descending.
     */
    public static class FolderComparator implements Comparator<FolderItem> {
        private final int key;
        private final int order;

        public FolderComparator(int key, int order) {
            this.key = key;
            this.order = order;
        }

        @Override
        public int compare(FolderItem a, FolderItem b) {
            // Any key other than 0 sorts by dateAdded, and any order other than 1 leaves the
            // result ascending.
            int result = key == 0 ? new SortByName().compare(a, b) : Long.compare(a.dateAdded, b.dateAdded);
            return order == 1 ? -result : result;
        }
    }

    public static class SortByName implements Comparator<FolderItem> {
        @Override
        public int compare(FolderItem a, FolderItem b) {
            // String.valueOf turns a null name into the text "null", so a folder without a name
            // sorts as that word instead of throwing.
            return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
        }
    }
}
