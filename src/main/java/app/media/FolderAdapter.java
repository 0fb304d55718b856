/*
 * Shows the folders in the caller's list and reports a tap with the tapped FolderItem. filter
 * rewrites that same list in place from allFolders, then notifies. allFolders is the copy stored
 * by setFolders, or taken from the shown list while that is complete. setFolders and updateFolders
 * only store the copy, so callers that change the shown list call refresh.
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
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.List;

import media.FolderItem;

/**
 * The folder list of the photo and video pickers: name, item count and the first item's thumbnail.
 * The shown list belongs to the caller; setFolders keeps the copy that filter refills it from.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {

    public interface OnFolderClickListener {
        void onFolderSelected(FolderItem folder);
    }

    private final Context context;
    private final List<FolderItem> folders;
    /**
     * filter refills the shown list only from this copy. When the shown list is longer than this
     * copy, setFolders must have been given the full list first.
     */
    private List<FolderItem> allFolders = new ArrayList<>();
    private final OnFolderClickListener listener;

    public FolderAdapter(Context context, List<FolderItem> folders, OnFolderClickListener listener) {
        this.context = context;
        this.folders = folders;
        this.listener = listener;
    }

    /** Stores a copy and does not notify. */
    public void setFolders(List<FolderItem> list) {
        allFolders = new ArrayList<>(list);
    }

    public void updateFolders(List<FolderItem> list) {
        setFolders(list);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void filter(String query) {
        // An empty query matches every name, since every string contains "", so clearing the
        // search brings back all of allFolders.
        String q = query.toLowerCase();
        // While every folder is shown, the shown order (a sort may have changed it) is the one to
        // refill from.
        if (folders.size() == allFolders.size()) {
            allFolders = new ArrayList<>(folders);
        }
        folders.clear();
        for (FolderItem folder : allFolders) {
            if (folder.name.toLowerCase().contains(q)) {
                folders.add(folder);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FolderItem folder = folders.get(position);
        // A folder with no images is treated as a video folder, and its count and thumbnail come
        // from videos.
        boolean videos = folder.images.isEmpty();
        holder.name.setText(folder.name);
        holder.count.setText(String.valueOf(videos ? folder.videos.size() : folder.images.size()));
        // images.get(0) is read only when images is non-empty. A folder with neither images nor
        // videos gives a null thumbnail path.
        String first = videos ? (folder.videos.isEmpty() ? null : folder.videos.get(0).path) : folder.images.get(0).path;
        Glide.with(context).load(first).centerCrop().into(holder.thumbnail);
        // The folder is looked up through getAdapterPosition at tap time, so a filter run after
        // binding still reports the tapped row's folder.
        holder.itemView.setOnClickListener(v -> listener.onFolderSelected(folders.get(holder.getAdapterPosition())));
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;
        final TextView count;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image_thumbnail);
            name = itemView.findViewById(R.id.text_name);
            count = itemView.findViewById(R.id.text_count);
        }
    }
}
