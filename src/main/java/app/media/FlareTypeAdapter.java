/*
 * A RecyclerView adapter that swaps itself out. A tap on a type cell calls Listener.onPageChanged
 * and sets a FilterItemAdapter for that type on the same RecyclerView; that adapter's back
 * callback sets this adapter again. The RecyclerView comes from onAttachedToRecyclerView, so the
 * adapter must be attached before any tap. The listener must be set, since openGroup calls it with
 * no null check.
 */
package app.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import media.FilterItemAdapter;

/**
 * The row of flare-type icons of the light-flare filter. A tap on an icon shows that type's
 * flares in the same list (a FilterItemAdapter), whose first cell leads back to the icons.
 */
public class FlareTypeAdapter extends RecyclerView.Adapter<FlareTypeAdapter.Holder> {
    private final Context context;
    private final ArrayList<FlareType> groups;
    private Listener listener;
    private FilterItemAdapter.FilterItemListener itemListener;
    /**
     * Set on attach and kept after the swap, so the back callback can put this adapter back on it.
     */
    private RecyclerView recyclerView;

    public interface Listener {
        void onScrollChanged(int position);

        void onPageChanged(int position);
    }

    public FlareTypeAdapter(Context context, ArrayList<FlareType> groups) {
        this.context = context;
        this.groups = groups;
    }

    public FlareTypeAdapter setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void setItemListener(FilterItemAdapter.FilterItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /** The filter screen saves no list state, so there is nothing to restore. */
    public void restoreState(Bundle state) {
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    private void openGroup(int index) {
        listener.onPageChanged(index);
        // The item adapter gets the type index, its flare count and itemListener. The lambda
        // captures this adapter, so going back reuses it with its groups unchanged.
        recyclerView.setAdapter(new FilterItemAdapter(context, index, groups.get(index).getItems().size(),
                itemListener, () -> recyclerView.setAdapter(this)));
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        // Cells take FilterItemAdapter's cell size, so type icons and flare cells are the same
        // square.
        int size = FilterItemAdapter.cellSize(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        view.setImageBitmap(BitmapLoader.loadBitmap(context.getResources(), groups.get(position).getIconPath()));
        // The position is read when the tap happens, not when the cell is bound, so it stays right
        // after the list changes.
        view.setOnClickListener(v -> openGroup(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
