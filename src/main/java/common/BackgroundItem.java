/*
 * The grid state of one background; url is built once from fileName.
 */
package common;

import com.media.soltara.slideshow.util.AppConstants;

/**
 * A downloadable background: path is null until its file is on the device.
 */
public class BackgroundItem {
    public String fileName;
    public String path;
    public int thumbnailRes;
    public boolean downloading;
    public String url;

    public BackgroundItem(String fileName, String path, int thumbnailRes) {
        this.fileName = fileName;
        this.path = path;
        this.thumbnailRes = thumbnailRes;
        // Fixed at construction; changing fileName later leaves url as it was.
        this.url = AppConstants.WALLPAPER_IMAGE_URL + fileName;
    }
}
