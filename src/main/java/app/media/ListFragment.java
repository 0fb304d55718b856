package app.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;

/**
 * List pane of filter names: row 0 clears the filter, any other row picks that filter.
 */
public class ListFragment extends EditorFragment {

    public interface Listener {
        void onFilterSelected(int position);

        void onListCleared();
    }

    private Listener listener;
    private ArrayList<String> names = new ArrayList<>();
    private int selected;

    public ListFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void setFilterNames(ArrayList<String> names) {
        this.names = names;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(new LabelAdapter(inflater, names.size()) {
            @Override
            String label(int position) {
                return names.get(position);
            }

            @Override
            boolean isSelected(int position) {
                return position == selected;
            }

            @Override
            void onClicked(int position) {
                selected = position;
                notifyDataSetChanged();
                if (position == 0) listener.onListCleared();
                else listener.onFilterSelected(position);
            }
        });
        return list;
    }

    /**
     * Rows of item_editor_label, the selected one highlighted.
     */
    abstract static class LabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final int count;

        LabelAdapter(LayoutInflater inflater, int count) {
            this.inflater = inflater;
            this.count = count;
        }

        abstract String label(int position);

        abstract boolean isSelected(int position);

        abstract void onClicked(int position);

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_editor_label, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView text = (TextView) holder.itemView;
            text.setText(label(position));
            text.setBackgroundColor(isSelected(position)
                    ? ContextCompat.getColor(text.getContext(), R.color.colorAccent) : 0);
            text.setOnClickListener(v -> onClicked(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
