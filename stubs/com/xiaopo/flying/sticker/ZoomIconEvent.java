// Stand-in for com.xiaopo.flying.sticker.ZoomIconEvent (sticker library, not served): dragging the icon scales and turns the selected sticker about its centre.
package com.xiaopo.flying.sticker;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

public class ZoomIconEvent implements StickerIconEvent {
    private final Matrix downMatrix = new Matrix();
    private PointF centre;
    private float downDistance;
    private float downAngle;

    @Override
    public void onActionDown(StickerView view, MotionEvent event) {
        Sticker sticker = view.getSelectedSticker();
        if (sticker != null) {
            downMatrix.set(sticker.getMatrix());
            centre = sticker.getMappedCenterPoint();
            downDistance = distance(event);
            downAngle = angle(event);
        }
    }

    @Override
    public void onActionMove(StickerView view, MotionEvent event) {
        Sticker sticker = view.getSelectedSticker();
        if (sticker == null || centre == null || downDistance == 0) {
            return;
        }
        float scale = distance(event) / downDistance;
        sticker.getMatrix().set(downMatrix);
        sticker.getMatrix().postScale(scale, scale, centre.x, centre.y);
        sticker.getMatrix().postRotate(angle(event) - downAngle, centre.x, centre.y);
        view.invalidate();
    }

    /**
     * The library's zoom icon calls onStickerZoomFinished when the finger lifts; this stub only
     * clears its state.
     */
    @Override
    public void onActionUp(StickerView view, MotionEvent event) {
        centre = null;
    }

    private float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX() - centre.x, event.getY() - centre.y);
    }

    private float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY() - centre.y, event.getX() - centre.x));
    }
}
