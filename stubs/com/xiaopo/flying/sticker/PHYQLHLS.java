// Stand-in for the sticker library's drawable sticker under its scrambled name
// (com.xiaopo.flying.sticker, not served); the video editor creates it with the asset path.
package com.xiaopo.flying.sticker;

import android.graphics.drawable.Drawable;

public class PHYQLHLS extends DrawableSticker {
    public PHYQLHLS(Drawable drawable, String assetPath) {
        super(drawable, assetPath);
    }
}
