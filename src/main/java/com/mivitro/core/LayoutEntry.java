/*
 * Holds a fixed, ordered catalog of layout descriptors that is built once, when the class loads.
 * Each entry carries a drawable id as its kind and can carry further drawable ids as sizeX, sizeY,
 * sizeZ and stride. getEntries hands callers the shared list itself, so every caller sees the same
 * entry instances, and any change a caller makes is seen by all.
 */
package com.mivitro.core;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed catalog of layouts, each keyed by a drawable id from R.drawable. Any field not passed
 * in stays 0.
 */
public class LayoutEntry {

    /**
     * The order of the add calls below fixes each entry's index. The list is static and mutable,
     * and it is not copied when it is returned.
     */
    private static List<LayoutEntry> entries = new ArrayList<>();

    static {
        // Only kind is set here. All five other fields stay 0.
        entries.add(new LayoutEntry(R.drawable.layout_default));
        // In this entry and the next three, the same drawable id is passed as both kind and
        // stride. The size fields stay 0.
        entries.add(new LayoutEntry(R.drawable.layout_single, 0, 0, 0, 0, R.drawable.layout_single));
        entries.add(new LayoutEntry(R.drawable.layout_5horizontal, 0, 0, 0, 0, R.drawable.layout_5horizontal));
        entries.add(new LayoutEntry(R.drawable.layout_35vertical, 0, 0, 0, 0, R.drawable.layout_35vertical));
        entries.add(new LayoutEntry(R.drawable.layout_doublevertical, 0, 0, 0, 0, R.drawable.layout_doublevertical));
        // The five-argument constructor leaves stride at 0. The size ids go to sizeX and sizeZ,
        // and sizeY stays 0.
        entries.add(new LayoutEntry(R.drawable.layout_horizontal33, 0, R.drawable.layout_horizontal33_size_x, 0, R.drawable.layout_horizontal33_size_z));
        entries.add(new LayoutEntry(R.drawable.layout_vertival33, 0, R.drawable.layout_vertival33_size_x, 0, R.drawable.layout_vertival33_size_z));

        entries.add(new LayoutEntry(R.drawable.layout_leftright, 0, R.drawable.layout_leftright_size_x, 0, R.drawable.layout_leftright_size_z, R.drawable.layout_leftright_stride));
        entries.add(new LayoutEntry(R.drawable.layout_threetwotwo, 0, R.drawable.layout_threetwotwo_size_x, 0, R.drawable.layout_threetwotwo_size_z, R.drawable.layout_threetwotwo_stride));
        // Only kind and a separate stride drawable are set. All size fields stay 0.
        entries.add(new LayoutEntry(R.drawable.layout_lefttworight, 0, 0, 0, 0, R.drawable.layout_lefttworight_stride));

        entries.add(new LayoutEntry(R.drawable.layout_234horizontal, 0, R.drawable.layout_234horizontal_size_x, 0, R.drawable.layout_234horizontal_size_z, R.drawable.layout_234horizontal_stride));
        entries.add(new LayoutEntry(R.drawable.layout_234vertical, 0, R.drawable.layout_234vertical_size_x, 0, R.drawable.layout_234vertical_size_z, R.drawable.layout_234vertical_stride));
        entries.add(new LayoutEntry(R.drawable.layout_threerightvertical, 0, R.drawable.layout_threerightvertical_size_x, 0, R.drawable.layout_threerightvertical_size_z));
        entries.add(new LayoutEntry(R.drawable.layout_poster, 0, R.drawable.layout_poster_size_x, 0, R.drawable.layout_poster_size_z, R.drawable.layout_poster_stride));

        entries.add(new LayoutEntry(R.drawable.layout_345horizontal, 0, R.drawable.layout_345horizontal_size_x, 0, R.drawable.layout_345horizontal_size_z, R.drawable.layout_345horizontal_stride));
        // This is the only catalog entry with a nonzero sizeY.
        entries.add(new LayoutEntry(R.drawable.layout_54vertical, 0, R.drawable.layout_54vertical_size_x, R.drawable.layout_54vertical_size_y, R.drawable.layout_54vertical_size_z, R.drawable.layout_54vertical_stride));
        entries.add(new LayoutEntry(R.drawable.layout_threeright, 0, R.drawable.layout_threeright_size_x, 0, R.drawable.layout_threeright_size_z, R.drawable.layout_threeright_stride));
        entries.add(new LayoutEntry(R.drawable.layout_dseperate, 0, R.drawable.layout_dseperate_size_x, 0, R.drawable.layout_dseperate_size_z, R.drawable.layout_dseperate_stride));

        entries.add(new LayoutEntry(R.drawable.layout_lefttwovertical, 0, R.drawable.layout_lefttwovertical_size_x, 0, R.drawable.layout_lefttwovertical_size_z));
    }

    public LayoutEntry(int layoutKind) {
        kind = layoutKind;
    }

    public static List<LayoutEntry> getEntries() {
        return entries;
    }

    /**
     * Every catalog entry passes 0 for offsetX. Any non-zero value comes only from code outside
     * this catalog.
     */
    public int kind;
    public int offsetX;
    public int sizeX;
    public int sizeY;
    public int sizeZ;
    public int stride;

    /**
     * The parameter names do not line up with the fields: y goes to sizeX, w goes to sizeY and h
     * goes to sizeZ.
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
     * Uses the same argument-to-field mapping as the six-argument constructor, and stride keeps
     * its default of 0.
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
