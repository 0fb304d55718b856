// Stand-in for the sticker library's icon-event interface (com.xiaopo.flying.sticker, not served):
// what a corner icon does with the touch that started on it.
package com.xiaopo.flying.sticker;

import android.view.MotionEvent;

public interface StickerIconEvent {
    void onActionDown(StickerView view, MotionEvent event);

    void onActionMove(StickerView view, MotionEvent event);

    void onActionUp(StickerView view, MotionEvent event);
}
