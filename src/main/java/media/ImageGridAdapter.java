/*
 * Binds the picker's photo list to grid cells: each cell loads its thumbnail with Glide, shows a
 * pick-count badge and passes clicks back to the listener with the cell's position. The list is
 * the caller's own reference, so after changing items the caller calls refresh or updateItem to
 * redraw.
 */
package media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.List;

import app.media.ImageItem;

/**
 * The photo grid of the picker. A cell shows how many times its photo is picked (selectCount); a
 * photo that cannot be decoded is marked loadFailed, which the picker refuses.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> {

    public interface OnImageClickListener {
        void onAddImage(int position);
    }

    private final Context context;
    private final List<ImageItem> images;
    private final OnImageClickListener listener;

    public ImageGridAdapter(Context context, List<ImageItem> images, OnImageClickListener listener) {
        this.context = context;
        this.images = images;
        this.listener = listener;
    }

    /**
     * Rebinds every cell; updateItem rebinds just one, for instance after a single photo's
     * selectCount changes.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ImageItem info = images.get(position);
        Glide.with(context).load(info.path).centerCrop().listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // loadFailed is set only when a cell is bound and its load fails, so a photo never
                // scrolled into view stays unmarked. The flag lives on the shared item, so the
                // picker sees it.
                info.loadFailed = true;
                // Returning false lets Glide carry on with its own failure handling for the
                // target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(holder.image);
        // The badge is hidden at zero and shown for one or more picks; a photo picked twice shows
        // 2.
        holder.count.setVisibility(info.selectCount > 0 ? View.VISIBLE : View.GONE);
        holder.count.setText(String.valueOf(info.selectCount));
        // The position is read when the cell is clicked rather than captured at bind time, so it
        // stays correct after inserts or moves.
        holder.itemView.setOnClickListener(v -> listener.onAddImage(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView count;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_thumbnail);
            count = itemView.findViewById(R.id.text_count);
        }
    }
}
