/*
 * Fills the shared edit panel with eight buttons labelled from a string array, so that array needs
 * at least eight entries. The first six forward straight to the listener. The seventh asks the
 * parent ImageEditorFragment to open the opacity panel for the sticker given to newInstance. The
 * eighth pops the parent's child back stack and shows its bottom panel.
 */
package app.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.xiaopo.flying.sticker.Sticker;

/**
 * Buttons that turn, move and fade the selected image sticker (labels R.array.sticker_edit_actions).
 */
public class StickerEditFragment extends ImageEditorBaseFragment {
    private Listener listener;
    /**
     * Set only by newInstance; a fragment built any other way passes null to the opacity panel.
     */
    private Sticker sticker;

    public interface Listener {
        void rotateStickerLeft();

        void rotateStickerRight();

        void moveStickerUp();

        void moveStickerDown();

        void moveStickerLeft();

        void moveStickerRight();

        void setStickerAlpha(int alpha);
    }

    /** overlayContainerId is not used: every action of this panel stays in the panel container. */
    public static StickerEditFragment newInstance(Bundle args, int overlayContainerId, Sticker sticker) {
        StickerEditFragment fragment = new StickerEditFragment();
        fragment.setArguments(args);
        fragment.sticker = sticker;
        return fragment;
    }

    public StickerEditFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_panel, container, false);
    }

    @Override
    protected void onViewReady() {
        String[] labels = getResources().getStringArray(R.array.sticker_edit_actions);
        LinearLayout row = (LinearLayout) findView(R.id.button_row);
        addButton(row, labels[0], v -> listener.rotateStickerLeft());
        addButton(row, labels[1], v -> listener.rotateStickerRight());
        addButton(row, labels[2], v -> listener.moveStickerUp());
        addButton(row, labels[3], v -> listener.moveStickerDown());
        addButton(row, labels[4], v -> listener.moveStickerLeft());
        addButton(row, labels[5], v -> listener.moveStickerRight());
        // Requires the parent fragment to be an ImageEditorFragment, or the cast throws.
        addButton(row, labels[6], v -> ((ImageEditorFragment) getParentFragment()).showStickerAlphaFragment(sticker));
        addButton(row, labels[7], v -> {
            // The pop is scheduled before the bottom panel is shown, and it removes this panel's
            // transaction from the parent's child manager.
            getParentFragment().getChildFragmentManager().popBackStack();
            ((ImageEditorFragment) getParentFragment()).showBottomPanel();
        });
    }
}
