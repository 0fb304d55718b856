/*
 * Holds one chosen track of a draft with its cut window and its length. The full constructor
 * chains to the short one, then adds the row id and the draft id.
 */
package app.media;

/**
 * A music track of a slideshow, cut to startTime..endTime (ms); stored per draft in the musics table.
 */
public class Music {
    public int id;
    public int draftId;
    public String title;
    public String path;
    public long startTime;
    public long endTime;
    public long duration;
    public int order;

    public Music(int id, String title, String path, long startTime, long endTime, int draftId) {
        this(title, path, startTime, endTime);
        this.id = id;
        this.draftId = draftId;
    }

    public Music(String title, String path, long startTime, long endTime) {
        this.title = title;
        this.path = path;
        this.startTime = startTime;
        this.endTime = endTime;
        // The length is derived once, here. A start of 2000 and an end of 9500 give 7500, and
        // later changes to startTime or endTime do not update it.
        this.duration = endTime - startTime;
    }
}
