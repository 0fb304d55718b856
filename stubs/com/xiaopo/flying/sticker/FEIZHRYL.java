// Stand-in for the sticker library's corner icon under its scrambled name (com.xiaopo.flying.sticker,
// not served); unhiFk sets its event.
package com.xiaopo.flying.sticker;

import android.graphics.drawable.Drawable;

public class FEIZHRYL extends BitmapStickerIcon {
    public FEIZHRYL(Drawable drawable, int gravity) {
        super(drawable, gravity);
    }

    public void unhiFk(StickerIconEvent iconEvent) {
        setIconEvent(iconEvent);
    }
}
