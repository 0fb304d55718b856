/*
 * One static list shared by every caller. getFonts returns the list itself, so adding to it is how
 * a download becomes visible to FontFragment.loadFonts.
 */
package app.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Fonts downloaded to the device (name and file path). The app bundles its own fonts as assets, so
 * this list stays empty until something downloads one.
 */
public class FontStore {
    private static final List<FontInfo> fonts = new ArrayList<>();

    public static List<FontInfo> getFonts() {
        return fonts;
    }

    public static class FontInfo {
        public String name;
        public String path;
    }
}
