/*
 * Binds music picker rows from a list the caller owns. filter rebuilds that list in place from the
 * master list that addItems collects. Online tracks show no length and a download button until
 * downloading is set, and then they show a spinner instead. Clicks report the row's current
 * adapter position to ItemListener, so the caller maps it back into its own list.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.util.MediaUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Music rows: title and length, and for a track still online a download button, or a spinner while
 * it downloads. The shown list belongs to the caller; addItems keeps the full list that filter
 * refills it from.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.ViewHolder> {

    public interface ItemListener {
        void onItemClick(int position);

        void onDownloadClick(int position);
    }

    private final Context context;
    /**
     * This is the same list object the caller passed in. filter clears and refills it in place, so
     * the caller's reference always sees the rows on screen.
     */
    private final List<MusicItem> items;
    /**
     * It only grows, through addItems. Adding the same list twice duplicates every entry, and
     * filter then shows each match twice.
     */
    private final List<MusicItem> allItems = new ArrayList<>();
    private final ItemListener listener;

    public MusicAdapter(Context context, List<MusicItem> items, ItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /** Keeps the items, does not notify. */
    public void addItems(List<MusicItem> list) {
        allItems.addAll(list);
    }

    /** The full, unfiltered list. */
    public List<MusicItem> getItems() {
        return allItems;
    }

    public void filter(String query) {
        // An empty query matches every title, so filter("") restores the full list in allItems
        // order.
        String q = query.toLowerCase();
        items.clear();
        for (MusicItem item : allItems) {
            if (item.title.toLowerCase().contains(q)) {
                items.add(item);
            }
        }
        // The whole list is notified because rows may both vanish and appear, and no per-item
        // difference is computed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_music, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MusicItem item = items.get(position);
        holder.title.setText(item.title);
        // Online items carry no known duration, so the field is left blank instead of formatting
        // their zero value.
        holder.duration.setText(item.online ? "" : MediaUtils.formatDuration(item.duration));
        // The button and the spinner never show together. Online and not downloading shows the
        // button, downloading shows only the spinner, and a local item shows neither.
        holder.download.setVisibility(item.online && !item.downloading ? View.VISIBLE : View.GONE);
        holder.progress.setVisibility(item.downloading ? View.VISIBLE : View.GONE);
        // getAdapterPosition is read at click time, so a row that later inserts or removals have
        // shifted reports where it now is. It can be RecyclerView.NO_POSITION (-1) while a layout
        // is pending.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
        holder.download.setOnClickListener(v -> listener.onDownloadClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView duration;
        final ImageView download;
        final ProgressBar progress;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_title);
            duration = itemView.findViewById(R.id.text_music_duration);
            download = itemView.findViewById(R.id.btn_download);
            progress = itemView.findViewById(R.id.progress_download);
        }
    }
}
