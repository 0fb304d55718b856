/*
 * Holds one process-wide ordered list of StickerTiming entries, created lazily by getInstance,
 * that callers append to, read by index and trim; getItems exposes the live list itself.
 */
package com.mivitro.core;

import java.util.ArrayList;
import java.util.List;

public class SpriteQueue {

    private static SpriteQueue instance;
    private List<StickerTiming> items = new ArrayList<>();

    private SpriteQueue() {
    }

    public static SpriteQueue getInstance() {
        if (instance == null) {
            synchronized (SpriteQueue.class) {
                if (instance == null) {
                    instance = new SpriteQueue();
                }
            }
        }
        return instance;
    }

    public void add(StickerTiming sticker) {
        items.add(sticker);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Indexes at or past size are ignored, but a negative index still reaches remove and throws.
     */
    public void removeAt(int index) {
        if (!items.isEmpty() && index < items.size()) {
            items.remove(index);
        }
    }

    public int size() {
        return items.size();
    }

    public StickerTiming get(int index) {
        return items.get(index);
    }

    public List<StickerTiming> getItems() {
        return items;
    }
}
