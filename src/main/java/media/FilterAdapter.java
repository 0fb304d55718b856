/*
 * Shows one text cell per filter name and tracks which position is highlighted. A click moves the
 * highlight and reports that position, as the filter type, together with its name. The names list
 * is read once, when the adapter is built.
 */
package media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.List;

import app.media.FilterLoader;

/**
 * Row of the slide colour filters, one per shader of ShaderSources.filters(); the position is
 * the filter type a slide stores.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.Holder> {

    public interface FilterListener {
        void onFilterSelected(int filterType, String name);
    }

    private final Context context;
    private final FilterListener listener;
    private int selectedPos;
    private final List<String> names = FilterLoader.getFilterNames();

    public FilterAdapter(Context context, int selectedPos, FilterListener listener) {
        this.context = context;
        this.selectedPos = selectedPos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_transition, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        String name = names.get(position);
        holder.name.setText(name);
        // The transition cell layout is reused, so its thumbnail and lock views are hidden for
        // filters.
        holder.itemView.findViewById(R.id.iv_thumb).setVisibility(View.GONE);
        holder.itemView.findViewById(R.id.iv_lock).setVisibility(View.GONE);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                position == selectedPos ? R.color.orange : android.R.color.transparent));
        // Reads the holder's current adapter position instead of the bound position, which can be
        // stale after the list changes.
        holder.itemView.setOnClickListener(v -> {
            int old = selectedPos;
            selectedPos = holder.getAdapterPosition();
            // Both the old and the new cell are rebound so only one shows the orange background;
            // clicking the highlighted cell again just rebinds it twice.
            notifyItemChanged(old);
            notifyItemChanged(selectedPos);
            listener.onFilterSelected(selectedPos, name);
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.text_name);
        }
    }
}
