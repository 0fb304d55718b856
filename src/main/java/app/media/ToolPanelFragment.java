/*
 * Shows the editor panel layout with a single sticker button; pressing it stacks a StickerFragment
 * over the editor in the container whose id newInstance received, and the path that picker reports
 * is forwarded unchanged to the listener's onStickerAssetSelected. The listener and container id
 * live in plain fields, not in the arguments Bundle, so they are set only through newInstance.
 */
package app.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.media.soltara.slideshow.ui.StickerFragment;
import com.slideshow.likee.videomaker.shortvideo.like.R;

/**
 * The photo editor's tool panel: opens the asset sticker picker over the editor and hands the
 * picked asset path to the listener.
 */
public class ToolPanelFragment extends ImageEditorBaseFragment {
    private EditPanel.Listener listener;
    private int overlayContainerId;

    public static Fragment newInstance(Bundle args, EditPanel.Listener listener, int overlayContainerId) {
        ToolPanelFragment fragment = new ToolPanelFragment();
        fragment.setArguments(args);
        fragment.listener = listener;
        fragment.overlayContainerId = overlayContainerId;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_panel, container, false);
    }

    @Override
    protected void onViewReady() {
        // add rather than replace keeps the editor underneath the picker, and the back-stack entry
        // lets Back pop the picker off again.
        addButton((LinearLayout) findView(R.id.button_row), getString(R.string.photo_sticker), v ->
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .add(overlayContainerId, StickerFragment.newInstance(path -> listener.onStickerAssetSelected(path)))
                        .addToBackStack(StickerFragment.class.getSimpleName())
                        .commit());
    }
}
