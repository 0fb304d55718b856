// Stand-in for com.xiaopo.flying.sticker.DrawableSticker (sticker library, not served): an image
// sticker drawn from a Drawable at its intrinsic size; remembers the asset it came from.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class DrawableSticker extends Sticker {
    private final Drawable drawable;
    private final String assetPath;

    public DrawableSticker(Drawable drawable) {
        this(drawable, null);
    }

    /**
     * The asset path is an addition of this stub; the library's DrawableSticker takes only the
     * drawable.
     */
    public DrawableSticker(Drawable drawable, String assetPath) {
        this.drawable = drawable;
        this.assetPath = assetPath;
    }

    public String getAssetPath() {
        return assetPath;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getWidth() {
        // Kept to at least 1, unlike the library, which returns the intrinsic width as is.
        return Math.max(drawable.getIntrinsicWidth(), 1);
    }

    @Override
    public int getHeight() {
        return Math.max(drawable.getIntrinsicHeight(), 1);
    }

    @Override
    public void draw(Canvas canvas) {
        if (begin(canvas)) {
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
