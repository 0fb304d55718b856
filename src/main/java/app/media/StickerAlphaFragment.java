/*
 * Puts a single 0 to 255 seek bar into the shared edit panel layout, starting at the alpha given
 * through withAlpha, and forwards each new value to the listener.
 */
package app.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.slideshow.likee.videomaker.shortvideo.like.R;

/**
 * An opacity slider (0..255) for the selected sticker; every change goes to the listener.
 */
public class StickerAlphaFragment extends ImageEditorBaseFragment {
    private int alpha = 255;
    private Listener listener;

    public interface Listener {
        void onAlphaChanged(int alpha);
    }

    /**
     * Must be called before the view is ready, because onViewReady reads alpha only once to set
     * where the slider starts.
     */
    public StickerAlphaFragment withAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public StickerAlphaFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_panel, container, false);
    }

    @Override
    protected void onViewReady() {
        // The listener is called without a null check, so setListener must come first.
        addSeekBar((ViewGroup) findView(R.id.button_row), 255, alpha, value -> listener.onAlphaChanged(value));
    }
}
