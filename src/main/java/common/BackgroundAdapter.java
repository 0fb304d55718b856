/*
 * Binds BackgroundItem objects to grid cells and passes taps to the listener. Each item's path and
 * downloading flag decide its cell. The adapter holds the caller's list itself, so after changing
 * an item the caller has to notify the adapter before the cell redraws.
 */
package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.List;

/**
 * The background grid: a thumbnail, a download badge while the file is missing and a spinner while
 * it downloads. A tap opens a downloaded background, or asks for the download.
 */
public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.ViewHolder> {

    public interface OnItemActionListener {
        void openPreview(int position);

        void onDownloadRequested(int position);
    }

    private final Context context;
    private final List<BackgroundItem> items;
    private final OnItemActionListener listener;

    public BackgroundAdapter(Context context, List<BackgroundItem> items, OnItemActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_background, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BackgroundItem item = items.get(position);
        holder.thumbnail.setImageResource(item.thumbnailRes);
        // The badge and the spinner never show together: the badge needs downloading false and the
        // spinner needs it true.
        holder.download.setVisibility(item.path == null && !item.downloading ? View.VISIBLE : View.GONE);
        holder.progress.setVisibility(item.downloading ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, not at bind time, so the tap maps to the item's
            // current place. A tap while downloading still calls onDownloadRequested, since only
            // path is checked.
            int pos = holder.getAdapterPosition();
            if (items.get(pos).path != null) {
                listener.openPreview(pos);
            } else {
                listener.onDownloadRequested(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Views are looked up once per holder, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final ImageView download;
        final ProgressBar progress;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image_thumbnail);
            download = itemView.findViewById(R.id.btn_download);
            progress = itemView.findViewById(R.id.progress_download);
        }
    }
}
