/*
 * Describes one picker entry, built one of two ways. The url constructor marks it online, takes
 * its title from the file name and leaves path and duration unset. The path constructors describe
 * a local file and leave online false.
 */
package app.media;

/**
 * A track in the music picker: a file on the device, or an online file to download.
 */
public class MusicItem {
    public long id;
    public String title;
    public String path;
    public String artist;
    public long duration;
    public long albumId;
    public String fileName;
    public String url;
    public boolean online;
    public boolean downloading;

    public MusicItem(long id, String fileName, String url) {
        this.id = id;
        this.title = fileName;
        this.fileName = fileName;
        this.url = url;
        this.online = true;
    }

    public MusicItem(long id, String title, String path, long duration) {
        this.id = id;
        this.title = title;
        this.fileName = title;
        this.path = path;
        this.duration = duration;
    }

    /**
     * Chains to the four-argument constructor, so fileName equals title here as well.
     */
    public MusicItem(long id, String title, String path, String artist, long duration, long albumId) {
        this(id, title, path, duration);
        this.artist = artist;
        this.albumId = albumId;
    }
}
