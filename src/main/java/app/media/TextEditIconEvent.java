/*
 * Implements the sticker library's icon callback so that only a finished touch, on release, starts
 * the text edit; down and move do nothing.
 */
package app.media;

import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerIconEvent;
import com.xiaopo.flying.sticker.StickerView;

/**
 * The text-edit handle of a text sticker: on touch-up it asks for the text to be edited.
 */
public class TextEditIconEvent implements StickerIconEvent {
    private Listener listener;

    public interface Listener {
        void editSelectedText();
    }

    public TextEditIconEvent setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onActionDown(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionMove(StickerView stickerView, MotionEvent event) {
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        // setListener must have been called first, because the listener is invoked without a null
        // check.
        listener.editSelectedText();
    }
}
