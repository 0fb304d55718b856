/*
 * Holds one transition's settings as public fields. Every constructor that takes arguments ends in
 * the seven-argument one, and copyFrom overwrites a page's fields from another page.
 */
package com.mivitro.core;

import com.mivitro.core.bmp.JniBitmapHolder;

/**
 * A transition with public fields: its name, shader function and thumbnail drawable. A timed one
 * also blends through the luma mask drawable maskResId.
 */
public class PageInfo {
    
    public int index;
    public String name;
    public String shader;
    /**
     * Stays false unless a constructor passes true.
     */
    public boolean looped = false;
    
    public boolean timed;
    
    public int maskResId;
    public int thumbResId;
    
    public JniBitmapHolder bitmapHolder;

    /**
     * Leaves every field at its default: null references, zeros and false.
     */
    public PageInfo() {

    }

    /**
     * Creates a page that is untimed and not looped.
     */
    public PageInfo(int index, String name, String shader, int thumbResId) {
        this(index, name, shader, thumbResId, false);
    }

    /**
     * Untimed page: timed is false and maskResId is 0.
     */
    public PageInfo(int index, String name, String shader, int thumbResId, boolean looped) {
        this(index, name, shader, false, 0, thumbResId, looped);
    }

    /**
     * Creates a timed page: given a mask, timed is set to true.
     */
    public PageInfo(int index, String name, String shader, int maskResId, int thumbResId, boolean looped) {
        this(index, name, shader, true, maskResId, thumbResId, looped);
    }

    public PageInfo(int index, String name, String shader, boolean timed, int maskResId, int thumbResId, boolean looped) {
        this.index = index;
        this.name = name;
        this.shader = shader;
        this.timed = timed;
        this.maskResId = maskResId;
        this.thumbResId = thumbResId;
        this.looped = looped;
    }

    /**
     * Copies every field except bitmapHolder, which keeps its current value.
     */
    public void copyFrom(PageInfo copyPage) {
        this.index = copyPage.index;
        this.name = copyPage.name;
        this.shader = copyPage.shader;
        this.timed = copyPage.timed;
        this.maskResId = copyPage.maskResId;
        this.thumbResId = copyPage.thumbResId;
        this.looped = copyPage.looped;
    }
}
