/*
 * Adapter over a fixed count of frame cells. selected is the marked cell; the constructor sets it
 * and taps move it. Each tap redraws the old and the new cell before reporting the position.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

/**
 * The animated frames of the video editor: 0 = none, 1-16 = the EffectManager presets. The chosen
 * one is highlighted.
 */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.Holder> {
    /**
     * Cell 0 plus the 16 presets, so positions run 0 to 16.
     */
    public static final int FRAME_COUNT = 17;

    public interface Listener {
        void onFrameSelected(int position);
    }

    private final Context context;
    private final Listener listener;
    private int selected;

    public FrameAdapter(Context context, int selected, Listener listener) {
        this.context = context;
        this.selected = selected;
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
        // Cell 0 shows the frame_none text, and every other cell shows its position, e.g. 5 for
        // the fifth preset.
        text.setText(position == 0 ? context.getString(R.string.frame_none) : String.valueOf(position));
        // Unmarked cells get 0 because a recycled view may still carry the accent colour from
        // another position.
        text.setBackgroundColor(position == selected ? ContextCompat.getColor(context, R.color.colorAccent) : 0);
        // The position is read at click time, so it matches the cell even after rebinds.
        text.setOnClickListener(v -> onItemClicked(holder.getAdapterPosition()));
    }

    private void onItemClicked(int position) {
        int old = selected;
        selected = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
        listener.onFrameSelected(position);
    }

    @Override
    public int getItemCount() {
        return FRAME_COUNT;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
