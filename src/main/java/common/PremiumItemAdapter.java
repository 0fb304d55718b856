/*
 * Shows PremiumItem rows as a radio list whose single selection is kept in the items themselves. A
 * click checks exactly the clicked row and unchecks all the others, then redraws every row, and
 * only then tells the listener, so the listener already sees the new selection. Locked rows can be
 * selected like any other; the adapter only shows the lock mark and leaves any premium check to
 * the listener.
 */
package common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.List;

/** Single-choice rows: label, radio and a lock mark. A click checks the row, then reports it. */
public class PremiumItemAdapter extends RecyclerView.Adapter<PremiumItemAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final List<PremiumItem> items;
    private final OnItemClickListener listener;

    public PremiumItemAdapter(List<PremiumItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_premium_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PremiumItem item = items.get(position);
        holder.label.setText(item.label);
        holder.radio.setChecked(item.checked);
        holder.lock.setVisibility(item.locked ? View.VISIBLE : View.GONE);
        // Read at click time, so the index matches the row's current place even if rows moved
        // after binding.
        holder.itemView.setOnClickListener(v -> onClick(holder.getAdapterPosition()));
    }

    private void onClick(int position) {
        // Example: three rows with row 0 checked, click on row 2: rows 0 and 1 become false and
        // row 2 becomes true.
        for (int i = 0; i < items.size(); i++) items.get(i).checked = i == position;
        // The whole list is refreshed because the row that was checked before could be anywhere.
        notifyDataSetChanged();
        listener.onItemClick(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView label;
        final RadioButton radio;
        final ImageView lock;

        Holder(View view) {
            super(view);
            label = view.findViewById(R.id.text_label);
            radio = view.findViewById(R.id.radio_choice);
            lock = view.findViewById(R.id.image_lock);
        }
    }
}
