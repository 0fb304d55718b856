/*
 * Shows a fixed list of six effect thumbnails in a RecyclerView, marks one as selected and reports
 * taps to a listener. Clicking moves the selection and refreshes the old and new rows, so binding
 * shows the marker only on selectedPosition.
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

import java.util.ArrayList;
import java.util.List;

public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

    private Context context;
    private List<EffectItem> items;
    private OnEffectSelectedListener listener;
    /**
     * Starts at 1, so the first blur item appears selected before any tap, while the colour item
     * at 0 does not.
     */
    private int selectedPosition = 1;

    public EffectAdapter(Context context, OnEffectSelectedListener listener) {
        this.context = context;
        items = new ArrayList<>();
        // Only the first item is a colour item, with three string values; the others each carry
        // one int value.
        items.add(new EffectItem(R.drawable.ic_color, new String[]{"0.0", "0.0", "0.0"}));
        items.add(new EffectItem(R.drawable.blur_3, 2));
        items.add(new EffectItem(R.drawable.blur_1, 0));
        items.add(new EffectItem(R.drawable.blur_5, 4));
        items.add(new EffectItem(R.drawable.blur_6, 5));
        items.add(new EffectItem(R.drawable.blur_4, 3));
        this.listener = listener;
    }

    private void onItemClicked(EffectViewHolder holder, EffectItem item, View view) {
        // The old position is kept so that both rows rebind: the old one hides its marker and the
        // new one shows it.
        int curPos = selectedPosition;
        // The adapter position is read at click time, because the bound position can be stale
        // after the list changes.
        selectedPosition = holder.getAdapterPosition();
        notifyItemChanged(curPos);
        notifyItemChanged(selectedPosition);
        listener.onEffectSelected(item);
    }

    @NonNull
    @Override
    public EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_effect, parent, false);
        return new EffectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EffectViewHolder holder, int position) {
        EffectItem item = items.get(position);
        // Glide loads each thumbnail by resource id into the recycled holder, replacing any
        // earlier request on that view.
        Glide.with(context).load(item.resId).into(holder.previewView);

        if (position == selectedPosition) {
            holder.selectView.setVisibility(View.VISIBLE);
        }
        else {
            holder.selectView.setVisibility(View.GONE);
        }

        // The listener is set again on every bind, so a recycled row reports its current item.
        holder.itemView.setOnClickListener(view -> onItemClicked(holder, item, view));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * colorItem is set only by the String[] constructor; for those items value stays 0, and for
     * the others values stays null.
     */
    public class EffectItem {
        public int resId;
        public int value;
        public String[] values;
        public boolean colorItem;

        public EffectItem(int resId, int value) {
            this.resId = resId;
            this.value = value;
        }

        public EffectItem(int resId, String[] values) {
            this.resId = resId;
            this.values = values;
            this.colorItem = true;
        }
    }

    public static class EffectViewHolder extends RecyclerView.ViewHolder {

        ImageView previewView;
        ImageView selectView;

        public EffectViewHolder(@NonNull View itemView) {
            super(itemView);
            previewView = itemView.findViewById(R.id.iv_preview);
            selectView = itemView.findViewById(R.id.iv_select);
        }
    }

    public interface OnEffectSelectedListener {
        void onEffectSelected(EffectItem selected);
    }
}
