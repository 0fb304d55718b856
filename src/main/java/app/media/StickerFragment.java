/*
 * Builds a horizontal RecyclerView of numbered labels, one per entry in the shared SpriteQueue,
 * whose size is read again whenever the adapter counts its items. The chosen index is kept here,
 * highlighted through isSelected, and passed to the listener on a tap.
 */
package app.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivitro.core.SpriteQueue;

/**
 * Sticker pane: one row per sticker or text added to the slideshow; a tap picks it for editing.
 */
public class StickerFragment extends EditorFragment {

    public interface Listener {
        void onStickerSelected(int index);
    }

    private Listener listener;
    /**
     * -1 means nothing is selected, since adapter positions start at 0.
     */
    private int stickerIndex = -1;
    private RecyclerView list;

    public StickerFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void setStickerIndex(int stickerIndex) {
        this.stickerIndex = stickerIndex;
        // Before onCreateView runs there is no list, so the index is only stored and is shown once
        // the view is built.
        if (list != null) list.getAdapter().notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        list.setAdapter(new ListFragment.LabelAdapter(inflater, 0) {
            @Override
            public int getItemCount() {
                return SpriteQueue.getInstance().size();
            }

            @Override
            String label(int position) {
                // Labels are one-based: position 0 reads "1".
                return String.valueOf(position + 1);
            }

            @Override
            boolean isSelected(int position) {
                return position == stickerIndex;
            }

            @Override
            void onClicked(int position) {
                // The highlight is updated before the listener hears of the tap; the listener must
                // be set, since it is called without a check.
                setStickerIndex(position);
                listener.onStickerSelected(position);
            }
        });
        return list;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back into view rebinds all rows, which picks up stickers added or removed while
        // the pane was hidden.
        if (!hidden && list != null) list.getAdapter().notifyDataSetChanged();
    }
}
