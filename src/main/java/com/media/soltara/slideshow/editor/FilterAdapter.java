/*
 * Lists one label per colour filter shader, highlights the selected row and reports taps. A tap
 * moves the highlight by rebinding the old and new rows, then gives the listener the position,
 * which indexes GlFilterShaders.allShaders.
 */
package com.media.soltara.slideshow.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import app.media.GlFilterShaders;

/**
 * The video editor's colour filters, one named item per GlFilterShaders.allShaders entry; the
 * chosen one is highlighted.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.Holder> {

    public interface Listener {
        void onFilterSelected(int position);
    }

    private final Context context;
    /**
     * Indexed by adapter position, so it needs at least as many entries as allShaders has.
     */
    private final String[] names;
    private final Listener listener;
    /**
     * Starts at 0, so the first filter is highlighted until a tap.
     */
    private int selected;

    public FilterAdapter(Context context, Listener listener) {
        this.context = context;
        this.names = context.getResources().getStringArray(R.array.video_filter_names);
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_editor_label, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TextView text = (TextView) holder.itemView;
        text.setText(names[position]);
        // A colour of 0 is fully transparent, which clears any highlight a recycled view still
        // carries.
        text.setBackgroundColor(position == selected ? ContextCompat.getColor(context, R.color.colorAccent) : 0);
        // The position is read at click time rather than captured at bind time, since rows can
        // move after binding.
        text.setOnClickListener(v -> onItemClicked(holder.getAdapterPosition()));
    }

    private void onItemClicked(int position) {
        int old = selected;
        selected = position;
        // Both rows are notified so the old one loses its highlight; tapping the already selected
        // row notifies it twice and still reports it.
        notifyItemChanged(old);
        notifyItemChanged(position);
        listener.onFilterSelected(position);
    }

    @Override
    public int getItemCount() {
        return GlFilterShaders.allShaders.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
