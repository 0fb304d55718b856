/*
 * Plain holder of one flare type. FlareTypeAdapter loads iconPath through BitmapLoader for the
 * type's cell and uses the size of items as the flare count.
 */
package app.media;

import java.util.List;

/**
 * One flare type in the light-flare filter: its icon (asset path) and its flares.
 */
public class FlareType {
    private List<FilterItem> items;
    private String iconPath;

    public List<FilterItem> getItems() {
        return items;
    }

    public void setItems(List<FilterItem> items) {
        this.items = items;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
