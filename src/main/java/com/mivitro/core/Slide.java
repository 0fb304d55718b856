/*
 * Holds one slide's data: duration in seconds (PlaybackEngine multiplies it by 1000), the loaded
 * bitmap, transition options, a name and a type that selects the shader filter.
 */
package com.mivitro.core;

import com.mivitro.core.bmp.JniBitmapHolder;

public class Slide {
    public long duration;
    public JniBitmapHolder bitmap = null;

    public PageInfo options = null;

    public String name;

    public int type;

    public Slide() {
    }

    /**
     * Copies references, so both slides share the same bitmap holder and options object.
     */
    public void copyFrom(Slide b) {
        name = b.name;
        duration = b.duration;
        bitmap = b.bitmap;
        options = b.options;
        type = b.type;
    }

    public Slide(String name) {
        // Defaults to a 5 second duration.
        this(name, 5);
    }

    public Slide(String name, long duration) {
        this.name = name;
        this.duration = duration;
    }

    public Slide(String name, long duration, PageInfo options) {
        this.name = name;
        this.duration = duration;
        this.options = options;
    }

    public Slide(String name, long duration, PageInfo options, int type) {
        this.name = name;
        this.duration = duration;
        this.options = options;
        this.type = type;
    }
}
