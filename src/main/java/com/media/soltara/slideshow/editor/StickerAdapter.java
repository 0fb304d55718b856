/*
 * Shows one thumbnail per ClipInfo in the given list, decoded from the asset whose path is its
 * label, and reports taps with the row and the item's index field. The list is held by reference,
 * so changes to it appear once the owner calls a notify method.
 */
package com.media.soltara.slideshow.editor;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.media.ClipInfo;

/**
 * The image stickers added in the video editor, as thumbnails of their assets. A tap reports the
 * row (the position in the clip list) and the sticker-view index.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.Holder> {

    public interface Listener {
        void onStickerSelected(int listPos, int stickerIndex);
    }

    private final Context context;
    private final List<ClipInfo> items;
    private final Listener listener;

    public StickerAdapter(Context context, List<ClipInfo> items, Listener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_editor_sticker, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ImageView image = (ImageView) holder.itemView;
        // Decoded again on every bind from the asset stream, which try-with-resources closes. A
        // missing asset clears the image instead of leaving a recycled view's old picture.
        try (InputStream in = context.getAssets().open(items.get(position).label)) {
            image.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            image.setImageDrawable(null);
        }
        image.setOnClickListener(v -> {
            // Read when tapped, not when bound, so a row that has moved still reports its current
            // place.
            int pos = holder.getAdapterPosition();
            listener.onStickerSelected(pos, items.get(pos).index);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
