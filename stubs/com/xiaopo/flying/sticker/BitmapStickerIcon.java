// Stand-in for com.xiaopo.flying.sticker.BitmapStickerIcon (sticker library, not served): a corner
// handle of the selected sticker (gravity 0 left-top, 1 right-top, 2 left-bottom, 3 right-bottom).
package com.xiaopo.flying.sticker;

import android.graphics.drawable.Drawable;

/**
 * Holds only the drawable, gravity and event; the library's icon is itself a DrawableSticker.
 */
public class BitmapStickerIcon {
    final Drawable drawable;
    final int gravity;
    StickerIconEvent iconEvent;

    public BitmapStickerIcon(Drawable drawable, int gravity) {
        this.drawable = drawable;
        this.gravity = gravity;
    }

    public void setIconEvent(StickerIconEvent iconEvent) {
        this.iconEvent = iconEvent;
    }
}
