package com.mivitro.core;

import com.mivitro.core.bmp.JniBitmapHolder;

/**
 * Page descriptor with public fields. The timed flag separates pages that carry their own start
 * time from those that do not.
 */
public class PageInfo {
    
    public int index;
    public String path;
    public String title;
    public boolean looped = false;
    
    public boolean timed;
    
    public int startMs;
    public int durationMs;
    
    public JniBitmapHolder bitmapHolder;

    public PageInfo() {

    }

    public PageInfo(int index, String path, String title, int durationMs) {
        this(index, path, title, durationMs, false);
    }

    /**
     * Untimed page: timed is false and startMs is 0.
     */
    public PageInfo(int index, String path, String title, int durationMs, boolean looped) {
        this(index, path, title, false, 0, durationMs, looped);
    }

    /**
     * Timed page: same fields as the untimed form, but timed is set to true.
     */
    public PageInfo(int index, String path, String title, int startMs, int durationMs, boolean looped) {
        this(index, path, title, true, startMs, durationMs, looped);
    }

    public PageInfo(int index, String path, String title, boolean timed, int startMs, int durationMs, boolean looped) {
        this.index = index;
        this.path = path;
        this.title = title;
        this.timed = timed;
        this.startMs = startMs;
        this.durationMs = durationMs;
        this.looped = looped;
    }

    /**
     * Copies every field except bitmapHolder, which keeps this instance's own value.
     */
    public void copyFrom(PageInfo copyPage) {
        this.index = copyPage.index;
        this.path = copyPage.path;
        this.title = copyPage.title;
        this.timed = copyPage.timed;
        this.startMs = copyPage.startMs;
        this.durationMs = copyPage.durationMs;
        this.looped = copyPage.looped;
    }
}
