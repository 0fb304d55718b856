// Stand-in for the sticker library's flip-icon event (com.xiaopo.flying.sticker, scrambled name,
// not served): flips the selected sticker horizontally when the icon is released.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public class CAJOHMNQ implements StickerIconEvent {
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
            sticker.TCsRPk(!sticker.ugHWSk());
            view.invalidate();
        }
    }
}
