/*
 * Binds each VideoItem of the given list to an item_recent_video row: Glide loads the thumbnail
 * from the video's file path, and a tap is forwarded as path and title. The list is held by
 * reference, not copied, so whoever changes it must notify the adapter afterwards.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.media.soltara.slideshow.util.MediaUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.List;

/** The home screen's strip of recent videos: thumbnail, title and duration; a tap plays one. */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.Holder> {
    public interface OnVideoClickListener {
        void onVideoClick(String path, String title);
    }

    private final Context context;
    private final List<VideoItem> videos;
    private final OnVideoClickListener listener;

    public VideoListAdapter(Context context, List<VideoItem> videos, OnVideoClickListener listener) {
        this.context = context;
        this.videos = videos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's; false leaves attaching the
        // row to RecyclerView.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_recent_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        VideoItem video = videos.get(position);
        Glide.with(context).load(video.path).into(holder.thumbnail);
        holder.title.setText(video.title);
        holder.duration.setText(MediaUtils.formatDuration(video.duration));
        // The lambda captures the VideoItem bound now, so a tap reports this row's path and title
        // until the row is bound again.
        holder.itemView.setOnClickListener(v -> listener.onVideoClick(video.path, video.title));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView duration;

        Holder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.image_thumbnail);
            title = view.findViewById(R.id.text_title);
            duration = view.findViewById(R.id.text_duration);
        }
    }
}
