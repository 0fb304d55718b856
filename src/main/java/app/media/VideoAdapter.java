/*
 * Binds VideoItems from the caller's list to item_media rows and keeps a multi-selection across
 * them. filter and removeItem both change that same list object, while all holds a separate copy
 * that filter reads from, so setAllVideos must run before filter or every query shows nothing.
 * Selection is kept twice, in each item's selected flag and in the selected list, and toggle,
 * selectAll and deselectAll update both together. While the selection is empty a tap plays a
 * video; once it is not empty every tap toggles instead.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.media.soltara.slideshow.util.MediaUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Rows of videos: thumbnail, title and duration. It shows the very list it was given; filter
 * refills that list from the copy kept by setAllVideos. In studio mode a row also has a "more"
 * button and a long press starts a selection; otherwise a tap only picks the video.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    public interface OnVideoClickListener {
        void playVideo(int position);

        void onSelectionChanged(int count);

        void showItemMenu(View anchor, int position);
    }

    private final Context context;
    /**
     * Held by reference, not copied: filter clears and refills this very list, so the caller sees
     * the filtered contents too.
     */
    private final List<VideoItem> shown;
    private List<VideoItem> all = new ArrayList<>();
    private final List<VideoItem> selected = new ArrayList<>();
    private final boolean studioMode;
    private final OnVideoClickListener listener;

    public VideoAdapter(Context context, List<VideoItem> shown, boolean studioMode, OnVideoClickListener listener) {
        this.context = context;
        this.shown = shown;
        this.studioMode = studioMode;
        this.listener = listener;
    }

    public void setAllVideos(List<VideoItem> list) {
        // Copies the argument, so later changes to it do not reach the filter source.
        all = new ArrayList<>(list);
    }

    /** Shows the videos whose title contains the query, ignoring case; returns how many. */
    public int filter(String query) {
        // An empty query matches every title, because contains("") is always true; query "Trip"
        // matches the title "My trip 2" because both sides are lowercased with the root locale.
        String q = query.toLowerCase(Locale.ROOT);
        shown.clear();
        for (VideoItem item : all) {
            if (item.title.toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(item);
            }
        }
        // The order follows VideoItem.compareTo, so it depends on the static sortBy and sortOrder
        // at the moment filter runs.
        Collections.sort(shown);
        notifyDataSetChanged();
        return shown.size();
    }

    /**
     * Drops the item from all three lists, without notifying the adapter or calling
     * onSelectionChanged.
     */
    public void removeItem(VideoItem item) {
        shown.remove(item);
        all.remove(item);
        selected.remove(item);
    }

    public List<VideoItem> getSelectedItems() {
        return new ArrayList<>(selected);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Marks every shown row and replaces any earlier selection; items hidden by the current filter
     * are not added. Like deselectAll, it notifies neither the adapter nor the listener.
     */
    public void selectAll() {
        selected.clear();
        for (VideoItem item : shown) {
            item.selected = true;
            selected.add(item);
        }
    }

    public void deselectAll() {
        for (VideoItem item : selected) {
            item.selected = false;
        }
        selected.clear();
    }

    /**
     * Flips one row and keeps the flag and the list in step. The full refresh is needed because
     * the first selection makes every row's checkbox appear and the last one hides them all again.
     */
    private void toggle(int position) {
        VideoItem item = shown.get(position);
        item.selected = !item.selected;
        if (item.selected) {
            selected.add(item);
        } else {
            selected.remove(item);
        }
        notifyDataSetChanged();
        listener.onSelectionChanged(selected.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VideoItem item = shown.get(position);
        holder.title.setText(item.title);
        holder.duration.setText(MediaUtils.formatDuration(item.duration));
        Glide.with(context).load(item.path).into(holder.thumbnail);
        holder.checkBox.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        holder.checkBox.setChecked(item.selected);
        holder.more.setVisibility(studioMode ? View.VISIBLE : View.GONE);

        // The position is read from the holder at click time, not captured at bind time, so it
        // stays correct after rows move without a rebind.
        holder.itemView.setOnClickListener(v -> {
            if (selected.isEmpty()) {
                listener.playVideo(holder.getAdapterPosition());
            } else {
                toggle(holder.getAdapterPosition());
            }
        });
        // studioMode is final, so every row of one adapter gets the same listeners; returning true
        // from the long press consumes it, so no click follows.
        if (studioMode) {
            holder.itemView.setOnLongClickListener(v -> {
                toggle(holder.getAdapterPosition());
                return true;
            });
            holder.more.setOnClickListener(v -> listener.showItemMenu(v, holder.getAdapterPosition()));
        }
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView duration;
        final View more;
        final CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.video_thumbnail);
            title = itemView.findViewById(R.id.text_title);
            duration = itemView.findViewById(R.id.video_duration);
            more = itemView.findViewById(R.id.btn_more);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }
}
