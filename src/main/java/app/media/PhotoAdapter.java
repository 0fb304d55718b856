/*
 * Shows saved photos in item_media rows, reusing VideoAdapter's view holder. Three lists work
 * together. shown is the caller's list, shown as it is. all is a private copy that filterByName
 * rebuilds shown from. selected tracks checked photos alongside each Photo's own selected flag.
 * Selection mode holds while selected is non-empty: taps then toggle instead of opening, and every
 * row shows a check box. Removing a row takes two calls, removeItem to change the data and then
 * removeItemAt to notify the view.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Rows of saved photos: thumbnail (the shared element "profile" of the full-screen preview),
 * title, a "more" button and a check box while a selection exists. It shows the very list it was
 * given; filterByName refills that list from the copy kept by setItems.
 */
public class PhotoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    public interface Listener {
        void onMenuClick(View anchor, int position);

        void onItemClick(View sharedView, int position);

        void onSelectionChanged(int count);
    }

    private final Context context;
    private final List<Photo> shown;
    /**
     * setItems replaces this list rather than adding to it. Before setItems it is empty, and
     * filterByName then empties shown.
     */
    private List<Photo> all = new ArrayList<>();
    /**
     * Must change together with each Photo.selected flag, or the check boxes and the counts
     * disagree.
     */
    private final List<Photo> selected = new ArrayList<>();
    private final Listener listener;

    public PhotoAdapter(Context context, List<Photo> shown, Listener listener) {
        this.context = context;
        this.shown = shown;
        this.listener = listener;
    }

    /** Keeps a copy for filtering; no notify. */
    public void setItems(List<Photo> list) {
        // A copy, so later changes to the caller's list, shown included, do not alter the filter
        // source.
        all = new ArrayList<>(list);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Removes by equals, which Photo does not override, so the very same instance must be passed.
     * Nothing is notified here.
     */
    public void removeItem(Photo photo) {
        shown.remove(photo);
        all.remove(photo);
        selected.remove(photo);
    }

    /** The row is already gone from the shown list (removeItem); this only tells the view. */
    public void removeItemAt(int position) {
        notifyItemRemoved(position);
    }

    public int filterByName(String query) {
        // Locale.ROOT keeps case folding independent of the device language.
        String q = query.toLowerCase(Locale.ROOT);
        shown.clear();
        for (Photo photo : all) {
            if (photo.title.toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(photo);
            }
        }
        // The matches are sorted by Photo.compareTo, that is by VideoItem's sort settings, and the
        // match count is returned, 0 when nothing matches.
        Collections.sort(shown);
        notifyDataSetChanged();
        return shown.size();
    }

    public List<Photo> getSelectedPhotos() {
        // Returns a snapshot, so later toggles do not change the returned list.
        return new ArrayList<>(selected);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Selects only the rows currently shown, so photos hidden by the filter stay unselected.
     * Neither notify nor onSelectionChanged is called, so the caller refreshes.
     */
    public void selectAll() {
        selected.clear();
        for (Photo photo : shown) {
            photo.selected = true;
            selected.add(photo);
        }
    }

    /**
     * Also calls neither notify nor the listener, so refresh() has to follow for the check boxes
     * to hide.
     */
    public void clearSelection() {
        for (Photo photo : selected) {
            photo.selected = false;
        }
        selected.clear();
    }

    private void toggle(int position) {
        Photo photo = shown.get(position);
        photo.selected = !photo.selected;
        if (photo.selected) {
            selected.add(photo);
        } else {
            selected.remove(photo);
        }
        // Rebinds every row rather than one, because the first selection or the last deselection
        // shows or hides every check box.
        notifyDataSetChanged();
        listener.onSelectionChanged(selected.size());
    }

    @NonNull
    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VideoAdapter.ViewHolder holder, int position) {
        Photo photo = shown.get(position);
        holder.title.setText(photo.title);
        holder.duration.setVisibility(View.GONE);
        // Every row carries the name profile, and onItemClick passes the tapped thumbnail as the
        // view to animate.
        holder.thumbnail.setTransitionName("profile");
        Glide.with(context).load(photo.path).into(holder.thumbnail);
        // Check boxes appear on all rows as soon as any photo is selected.
        holder.checkBox.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        holder.checkBox.setChecked(photo.selected);

        holder.itemView.setOnClickListener(v -> {
            // selected is read at click time, not at bind time, so a row bound before selection
            // began still toggles.
            if (selected.isEmpty()) {
                listener.onItemClick(holder.thumbnail, holder.getAdapterPosition());
            } else {
                toggle(holder.getAdapterPosition());
            }
        });
        // A long press always toggles, which is how selection mode starts when nothing is
        // selected.
        holder.itemView.setOnLongClickListener(v -> {
            toggle(holder.getAdapterPosition());
            return true;
        });
        holder.more.setOnClickListener(v -> listener.onMenuClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
