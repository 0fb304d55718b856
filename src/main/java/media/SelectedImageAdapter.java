/*
 * Shows the picked photos in order and passes delete clicks and long presses to the listener. It
 * reorders the list itself when the drag callback reports a move. Apart from onItemMove it never
 * edits the list, so the caller must change the list before each notify call.
 */
package media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.List;

import app.media.ImageDragCallback;
import app.media.ImageItem;

/**
 * The picked photos in the bottom sheet. The list is the picker's own: it changes the list and
 * then calls addItem/removeItem, which only notify. A long press starts a drag, the delete button
 * removes the cell.
 */
public class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageAdapter.ViewHolder>
        implements ImageDragCallback.Listener {

    public interface OnSelectedImageListener {
        void onDelete(int position);

        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    private final Context context;
    private final List<ImageItem> images;
    private final OnSelectedImageListener listener;

    public SelectedImageAdapter(Context context, List<ImageItem> images, OnSelectedImageListener listener) {
        this.context = context;
        this.images = images;
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void addItem(int position) {
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        notifyItemRemoved(position);
        // Rebinds every cell from the removed position to the end. For example, with five photos
        // and index 1 removed, the list now holds four and cells 1 to 3 are rebound.
        notifyItemRangeChanged(position, images.size() - position);
    }

    @Override
    public void onItemMove(int from, int to) {
        // Removing and then inserting shifts the items in between. A step from 2 to 3 turns [a, b,
        // c, d] into [a, b, d, c].
        images.add(to, images.remove(from));
        notifyItemMoved(from, to);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image_selected, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Glide.with(context).load(images.get(position).path).centerCrop().into(holder.image);
        // Reads the current adapter position, so a delete made after earlier removals still
        // targets the right item.
        holder.delete.setOnClickListener(v -> listener.onDelete(holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onStartDrag(holder);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView delete;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_thumbnail);
            delete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
