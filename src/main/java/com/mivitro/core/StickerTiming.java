/*
 * Pairs a sticker with its start and end times and a layer number, all kept in public fields.
 */
package com.mivitro.core;

import com.xiaopo.flying.sticker.Sticker;

/**
 * shown defaults to false; no constructor sets it.
 */
public class StickerTiming {

    /**
     * Plain int constants; this class uses only MODE_ENTER, as a default layer.
     */
    public static final int MODE_ENTER = 0;
    public static final int MODE_EXIT = 1;


    public long startTime;
    public long endTime;
    public Sticker sticker;

    public int layer;

    public boolean shown = false;

    /**
     * Passes MODE_ENTER, which is 0, as the layer.
     */
    public StickerTiming(Sticker sticker, long startTime, long endTime) {
        this(sticker, startTime, endTime, MODE_ENTER);
    }

    public StickerTiming(Sticker sticker, long startTime, long endTime, int layer) {
        this.sticker = sticker;
        this.startTime = startTime;
        this.endTime = endTime;
        this.layer = layer;
    }

}
