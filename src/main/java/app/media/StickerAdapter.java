/*
 * Shows asset images in a RecyclerView grid, loading each through Glide from its android_asset
 * URI, and reports a tap as the path to one listener and as position plus path to the other. The
 * path list is either supplied by the caller and held by reference, or built by groupIcons from
 * the asset folders. getSticker reads only an image's dimensions to wrap its path in a
 * SpriteAnimation.
 */
package app.media;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mivitro.core.SpriteAnimation;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of bundled sticker images (asset paths). Built on a caller's list, which the caller may
 * refill, or on its own catalogue: the first image of each bundled group, handed out as one-frame
 * sprites.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.Holder> {

    public interface Listener {
        void onStickerSelected(String assetPath);
    }

    public interface StickerSelectListener {
        void onStickerSelected(int position, String assetPath);
    }

    private final Context context;
    /**
     * Held by reference, not copied: after the caller changes the list, refresh() must be called
     * so the grid rebinds.
     */
    private final List<String> paths;
    private Listener listener;
    private StickerSelectListener selectListener;

    public StickerAdapter(Context context, List<String> assetPaths) {
        this.context = context;
        this.paths = assetPaths;
    }

    public StickerAdapter(Context context, StickerSelectListener listener) {
        // Runs groupIcons first, so the asset folders are listed on the calling thread during
        // construction.
        this(context, groupIcons(context));
        this.selectListener = listener;
    }

    /**
     * "sticker/<g>/1.<ext>" for each bundled group g.
     */
    public static List<String> groupIcons(Context context) {
        List<String> icons = new ArrayList<>();
        try {
            // Groups are fixed as folders 1 to 15; an IOException on any folder ends the scan and
            // returns the icons found so far.
            for (int g = 1; g <= 15; g++) {
                for (String file : context.getAssets().list("sticker/" + g)) {
                    // Keeps every file whose name starts with "1.", so a folder holding both 1.png
                    // and 1.webp adds two icons.
                    if (file.startsWith("1.")) icons.add("sticker/" + g + "/" + file);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return icons;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * A new one-frame sprite of the image at position, sized as the image.
     */
    public SpriteAnimation getSticker(int position) {
        String path = paths.get(position);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no bitmap is allocated; the width and height land in
        // outWidth and outHeight.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getAssets().open(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the asset fails to open, the sprite is still built, with whatever sizes the options
        // hold.
        return new SpriteAnimation(path, path, options.outWidth, options.outHeight, 1, 1, 1);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        String path = paths.get(position);
        Glide.with(context).load("file:///android_asset/" + path).into(holder.image);
        // Both listeners may be set and both fire; the path is fixed at bind time, while the
        // position is read when clicked, so it can be RecyclerView.NO_POSITION during a pending
        // update.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onStickerSelected(path);
            if (selectListener != null) selectListener.onStickerSelected(holder.getAdapterPosition(), path);
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_sticker);
        }
    }
}
