/*
 * Lists ClipInfo entries as plain text rows and reports a tap as the entry's index field rather
 * than its row position, so rows and sticker-view indexes need not line up. The list is held by
 * reference, so callers must notify the adapter after changing it.
 */
package app.media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.List;

/**
 * The texts added in the video editor, one row each; a tap reports the row's sticker-view index.
 */
public class TextAdapter extends RecyclerView.Adapter<TextAdapter.Holder> {

    public interface Listener {
        void onTextSelected(int stickerIndex);
    }

    private final List<ClipInfo> items;
    private final Listener listener;

    public TextAdapter(List<ClipInfo> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_editor_label, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The root of the inflated item layout is cast straight to TextView, which is why the
        // holder keeps no fields.
        TextView text = (TextView) holder.itemView;
        text.setText(items.get(position).label);
        // The item is looked up by the adapter position at click time, so after a reorder the
        // right entry's index is still reported.
        text.setOnClickListener(v -> listener.onTextSelected(items.get(holder.getAdapterPosition()).index));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
