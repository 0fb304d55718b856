// Stand-in for the sticker library's delete-icon event (com.xiaopo.flying.sticker, scrambled name,
// not served): removes the selected sticker when the icon is released.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public class CAGJPTRQ implements StickerIconEvent {
    @Override
    public void onActionDown(StickerView view, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView view, MotionEvent event) {
    }

    @Override
    public void onActionUp(StickerView view, MotionEvent event) {
        view.ugHWSk();
    }
}
