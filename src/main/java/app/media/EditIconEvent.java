/*
 * Ignores the down and move events and runs the stored action when the finger lifts off the icon.
 * The action comes from setAction, which returns this so it can be chained where the icon is
 * built.
 */
package app.media;

import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerIconEvent;
import com.xiaopo.flying.sticker.StickerView;

/**
 * Sticker corner icon that runs an action when it is released (the video editor's edit-text icon).
 */
public class EditIconEvent implements StickerIconEvent {
    private Runnable action;

    public EditIconEvent setAction(Runnable action) {
        this.action = action;
        return this;
    }

    @Override
    public void onActionDown(StickerView view, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView view, MotionEvent event) {
    }

    @Override
    public void onActionUp(StickerView view, MotionEvent event) {
        action.run();
    }
}
