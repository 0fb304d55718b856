package com.mivitro.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed catalog of layouts, each keyed by a drawable id from AppResources. Any field not passed
 * in stays 0.
 */
public class LayoutEntry {

    /**
     * Filled once by the static initializer. getEntries hands out this same mutable list, so a
     * change made by any caller is seen by every other caller.
     */
    private static List<LayoutEntry> entries = new ArrayList<>();

    static {
        // Only the kind is set here; offsets, sizes and stride are all 0.
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_DEFAULT));
        // In these entries, stride reuses the layout id itself instead of a separate STRIDE
        // constant.
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_SINGLE, 0, 0, 0, 0, AppResources.Drawables.LAYOUT_SINGLE));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_5HORIZONTAL, 0, 0, 0, 0, AppResources.Drawables.LAYOUT_5HORIZONTAL));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_35VERTICAL, 0, 0, 0, 0, AppResources.Drawables.LAYOUT_35VERTICAL));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_DOUBLEVERTICAL, 0, 0, 0, 0, AppResources.Drawables.LAYOUT_DOUBLEVERTICAL));
        // The five-argument form leaves stride at 0.
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_HORIZONTAL33, 0, AppResources.Drawables.LAYOUT_HORIZONTAL33_SIZE_X, 0, AppResources.Drawables.LAYOUT_HORIZONTAL33_SIZE_Z));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_VERTIVAL33, 0, AppResources.Drawables.LAYOUT_VERTIVAL33_SIZE_X, 0, AppResources.Drawables.LAYOUT_VERTIVAL33_SIZE_Z));

        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_LEFTRIGHT, 0, AppResources.Drawables.LAYOUT_LEFTRIGHT_SIZE_X, 0, AppResources.Drawables.LAYOUT_LEFTRIGHT_SIZE_Z, AppResources.Drawables.LAYOUT_LEFTRIGHT_STRIDE));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_THREETWOTWO, 0, AppResources.Drawables.LAYOUT_THREETWOTWO_SIZE_X, 0, AppResources.Drawables.LAYOUT_THREETWOTWO_SIZE_Z, AppResources.Drawables.LAYOUT_THREETWOTWO_STRIDE));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_LEFTTWORIGHT, 0, 0, 0, 0, AppResources.Drawables.LAYOUT_LEFTTWORIGHT_STRIDE));

        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_234HORIZONTAL, 0, AppResources.Drawables.LAYOUT_234HORIZONTAL_SIZE_X, 0, AppResources.Drawables.LAYOUT_234HORIZONTAL_SIZE_Z, AppResources.Drawables.LAYOUT_234HORIZONTAL_STRIDE));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_234VERTICAL, 0, AppResources.Drawables.LAYOUT_234VERTICAL_SIZE_X, 0, AppResources.Drawables.LAYOUT_234VERTICAL_SIZE_Z, AppResources.Drawables.LAYOUT_234VERTICAL_STRIDE));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_ThreeRightVertical, 0, AppResources.Drawables.LAYOUT_ThreeRightVertical_SIZE_X, 0, AppResources.Drawables.LAYOUT_ThreeRightVertical_SIZE_Z));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_POSTER, 0, AppResources.Drawables.LAYOUT_POSTER_SIZE_X, 0, AppResources.Drawables.LAYOUT_POSTER_SIZE_Z, AppResources.Drawables.LAYOUT_POSTER_STRIDE));

        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_345HORIZONTAL, 0, AppResources.Drawables.LAYOUT_345HORIZONTAL_SIZE_X, 0, AppResources.Drawables.LAYOUT_345HORIZONTAL_SIZE_Z, AppResources.Drawables.LAYOUT_345HORIZONTAL_STRIDE));
        // The only entry in the table that sets sizeY.
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_54VERTICAL, 0, AppResources.Drawables.LAYOUT_54VERTICAL_SIZE_X, AppResources.Drawables.LAYOUT_54VERTICAL_SIZE_Y, AppResources.Drawables.LAYOUT_54VERTICAL_SIZE_Z, AppResources.Drawables.LAYOUT_54VERTICAL_STRIDE));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_THREERIGHT, 0, AppResources.Drawables.LAYOUT_THREERIGHT_SIZE_X, 0, AppResources.Drawables.LAYOUT_THREERIGHT_SIZE_Z, AppResources.Drawables.LAYOUT_THREERIGHT_STRIDE));
        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_DSEPERATE, 0, AppResources.Drawables.LAYOUT_DSEPERATE_SIZE_X, 0, AppResources.Drawables.LAYOUT_DSEPERATE_SIZE_Z, AppResources.Drawables.LAYOUT_DSEPERATE_STRIDE));

        entries.add(new LayoutEntry(AppResources.Drawables.LAYOUT_LEFTTWOVERTICAL, 0, AppResources.Drawables.LAYOUT_LEFTTWOVERTICAL_SIZE_X, 0, AppResources.Drawables.LAYOUT_LEFTTWOVERTICAL_SIZE_Z));
    }

    public LayoutEntry(int layoutKind) {
        kind = layoutKind;
    }

    public static List<LayoutEntry> getEntries() {
        return entries;
    }

    public int kind;
    public int offsetX;
    public int sizeX;
    public int sizeY;
    public int sizeZ;
    public int stride;

    /**
     * Arguments map by position, not by name: y goes to sizeX, w to sizeY, h to sizeZ. Every entry
     * in the table passes 0 for x.
     */
    public LayoutEntry(int layoutKind,
                       int x,
                       int y,
                       int w,
                       int h,
                       int s) {
        kind = layoutKind;
        offsetX = x;
        sizeX = y;
        sizeY = w;
        sizeZ = h;
        stride = s;
    }

    /**
     * Uses the same mapping as the six-argument form, with stride left at 0.
     */
    public LayoutEntry(int layoutKind,
                       int x,
                       int y,
                       int w,
                       int h) {
        kind = layoutKind;
        offsetX = x;
        sizeX = y;
        sizeY = w;
        sizeZ = h;
    }
}
