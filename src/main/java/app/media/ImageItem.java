package app.media;

/**
 * Mutable holder. The constructor sets only id and path; selectCount starts at 0 and loadFailed at
 * false.
 */
public class ImageItem {
    public int id;
    public String path;
    public int selectCount = 0;
    public boolean loadFailed = false;
    public ImageItem(int id, String path){
        this.id = id;
        this.path = path;
    }
}
