package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mivitro.core.SlideManager;
import com.mivitro.core.Slide;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The slides of the project in a grid, on a copy of the slide list that drags reorder.
 */
public class ImageSelectAdapter extends RecyclerView.Adapter<ImageSelectAdapter.ViewHolder>
        implements ImageDragCallback.Listener {

    /** Starts a drag of the long-pressed cell. */
    public interface OnItemActionListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    private final Context context;
    private final List<Slide> images;
    private final OnItemActionListener listener;

    public ImageSelectAdapter(Context context, OnItemActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.images = new ArrayList<>(SlideManager.getInstance().getFrames());
    }

    public List<Slide> getImages() {
        return images;
    }

    @Override
    public void onItemMove(int from, int to) {
        images.add(to, images.remove(from));
        notifyItemMoved(from, to);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Glide.with(context).load(images.get(position).name).centerCrop().into(holder.image);
        holder.itemView.setOnLongClickListener(v -> {
            listener.onStartDrag(holder);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_thumbnail);
        }
    }
}
