// Stand-in for com.xiaopo.flying.sticker.FlipHorizontallyEvent (sticker library, not served): flips the selected sticker horizontally when the icon is released.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public class FlipHorizontallyEvent implements StickerIconEvent {
    @Override
    public void onActionDown(StickerView view, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView view, MotionEvent event) {
    }

    @Override
    public void onActionUp(StickerView view, MotionEvent event) {
        Sticker sticker = view.getSelectedSticker();
        if (sticker != null) {
            sticker.setFlippedHorizontally(!sticker.isFlippedHorizontally());
            view.invalidate();
        }
    }
}
