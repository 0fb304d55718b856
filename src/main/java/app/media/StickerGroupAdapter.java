/*
 * Binds each group icon path to an ImageView that Glide loads from its android_asset URI, using
 * the same item layout as StickerAdapter. The path list is held by reference, and the listener is
 * required because clicks call it without a check.
 */
package app.media;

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

/**
 * Row of sticker group icons; a tap reports the group's index.
 */
public class StickerGroupAdapter extends RecyclerView.Adapter<StickerGroupAdapter.Holder> {

    public interface Listener {
        void onGroupSelected(int index);
    }

    private final Context context;
    private final List<String> icons;
    private final Listener listener;

    public StickerGroupAdapter(Context context, List<String> iconAssetPaths, Listener listener) {
        this.context = context;
        this.icons = iconAssetPaths;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Glide.with(context).load("file:///android_asset/" + icons.get(position)).into(holder.image);
        // The index is read at click time, not bind time, so it follows moves but is
        // RecyclerView.NO_POSITION (-1) while the row's position is pending.
        holder.itemView.setOnClickListener(v -> listener.onGroupSelected(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_sticker);
        }
    }
}
