/*
 * Lists the flares of one type as square text cells built in code. Cell 0 runs onBack; cells 1 to
 * count show their number and report the type and a flare index to the listener.
 */
package media;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

/**
 * The flares of one type, numbered from 1, after a "back" cell that returns to the type icons.
 */
public class FilterItemAdapter extends RecyclerView.Adapter<FilterItemAdapter.Holder> {
    private final Context context;
    private final int type;
    private final int count;
    private final FilterItemListener listener;
    private final Runnable onBack;

    public interface FilterItemListener {
        void onFlareSelected(int type, int index);
    }

    public FilterItemAdapter(Context context, int type, int count, FilterItemListener listener, Runnable onBack) {
        this.context = context;
        this.type = type;
        this.count = count;
        this.listener = listener;
        this.onBack = onBack;
    }

    /**
     * Converts 56 dp to pixels, truncating: at density 2.0 this gives 112 px, and the same value
     * is used for both sides of every cell.
     */
    public static int cellSize(Context context) {
        return (int) (56 * context.getResources().getDisplayMetrics().density);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        int size = cellSize(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TextView view = (TextView) holder.itemView;
        if (position == 0) {
            view.setText(R.string.photo_back);
            view.setOnClickListener(v -> onBack.run());
        } else {
            view.setText(String.valueOf(position));
            // The index is the adapter position minus one, so the cell labelled 1 reports index 0;
            // the position is read at click time rather than taken from the bind.
            view.setOnClickListener(v -> listener.onFlareSelected(type, holder.getAdapterPosition() - 1));
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the back cell, so with count 0 only the back cell is shown.
        return count + 1;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
