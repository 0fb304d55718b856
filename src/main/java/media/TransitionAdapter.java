/*
 * Shows each registered transition with its thumbnail and name, keeps one highlighted position and
 * reports clicks to the listener by position. The lock icon depends on each item's looped flag and
 * on allUnlocked, which the caller can change later through setAllUnlocked. The transition list is
 * fetched once, at construction, and positions index straight into it.
 */
package media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.TransitionRegistry;
import com.mivitro.core.PageInfo;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.List;

/**
 * Row of the loaded transitions: thumbnail, name, a lock on locked items while not all are
 * unlocked, and one highlighted row. Locked rows can still be picked; the editor checks on Apply.
 */
public class TransitionAdapter extends RecyclerView.Adapter<TransitionAdapter.Holder> {

    public interface TransitionListener {
        void onTransitionSelected(int position);
    }

    private final Context context;
    private final List<PageInfo> items = TransitionRegistry.getTransitions();
    private final TransitionListener listener;
    private int selectedPos;
    private boolean allUnlocked;

    public TransitionAdapter(Context context, int selectedPos, boolean allUnlocked, TransitionListener listener) {
        this.context = context;
        this.selectedPos = selectedPos;
        this.allUnlocked = allUnlocked;
        this.listener = listener;
    }

    public void setAllUnlocked(boolean allUnlocked) {
        this.allUnlocked = allUnlocked;
        // Every row is rebound because any looped row may gain or lose its lock icon.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_transition, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PageInfo item = items.get(position);
        holder.thumb.setImageResource(item.thumbResId);
        holder.name.setText(item.name);
        // The lock shows only for a looped item while allUnlocked is false; when allUnlocked is
        // true, no row shows it.
        holder.lock.setVisibility(item.looped && !allUnlocked ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                position == selectedPos ? R.color.orange : android.R.color.transparent));
        holder.itemView.setOnClickListener(v -> {
            int old = selectedPos;
            // The adapter position is read at click time, and then both the old and the new row
            // are rebound so the orange background moves.
            selectedPos = holder.getAdapterPosition();
            notifyItemChanged(old);
            notifyItemChanged(selectedPos);
            // The listener receives only the position, and a looped row is selected just like any
            // other.
            listener.onTransitionSelected(selectedPos);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;
        final ImageView lock;

        Holder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.iv_thumb);
            name = itemView.findViewById(R.id.text_name);
            lock = itemView.findViewById(R.id.iv_lock);
        }
    }
}
