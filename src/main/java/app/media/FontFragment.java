/*
 * A font picker pane. onCreateView rebuilds the list from loadFonts and shows it through a
 * ListFragment.LabelAdapter whose rows are drawn in their own typeface. A tap moves the selection
 * mark, then sends the loaded Typeface with its list index to the FontListener and the Listener,
 * each when set. An index only means something against the same loadFonts order, so code that maps
 * an index back to a font must build the list the same way.
 */
package app.media;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Font page: "Default", the downloaded fonts whose file exists, then the bundled fonts
 * text/font/f01.ttf.. (the order of VideoEditorActivity.loadFonts). A tap reports the typeface and
 * its index in this list.
 */
public class FontFragment extends EditorFragment {

    public interface FontListener {
        void onFontChanged(Typeface typeface, int fontIndex);
    }

    /** The callbacks of the editor's filter tab (EditorTabsFragment). */
    public interface Listener {
        void onFontSelected(Typeface typeface, int fontIndex);

        void onFilterIntensityChanged(int intensity);

        void onFilterRequested();
    }

    /**
     * A label and a path. load picks the source by the form of the path: empty means
     * Typeface.DEFAULT, a text/font/ prefix means an asset, and any other path means a file.
     */
    public static class FontItem {
        private final String name;
        private final String path;

        public FontItem(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public Typeface load(Context context) {
            if (path.isEmpty()) {
                return Typeface.DEFAULT;
            }
            return path.startsWith("text/font/") ? Typeface.createFromAsset(context.getAssets(), path)
                    : Typeface.createFromFile(path);
        }
    }

    /**
     * Both listeners are optional; onFontClicked checks each for null.
     */
    private Listener listener;
    private FontListener fontListener;
    private final List<FontItem> fonts = new ArrayList<>();
    /**
     * Index of the marked row. It starts at 0, the Default entry, and keeps its value when
     * onCreateView rebuilds the list.
     */
    private int selected;

    public FontFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public FontFragment withListener(FontListener fontListener) {
        this.fontListener = fontListener;
        return this;
    }

    /** The list this page shows; a text sticker's font index points into it. */
    public static List<FontItem> loadFonts(Context context) {
        List<FontItem> fonts = new ArrayList<>();
        // Default always comes first with an empty path, so index 0 is always the system font.
        fonts.add(new FontItem(context.getString(R.string.font_default), ""));
        for (FontStore.FontInfo info : FontStore.getFonts()) {
            // Downloads whose file is gone are left out, which shifts the bundled fonts' indices.
            // For example, with one present download the first bundled font is index 2.
            if (new File(info.path).exists()) {
                fonts.add(new FontItem(info.name, info.path));
            }
        }
        String[] names = context.getResources().getStringArray(R.array.text_font_names);
        for (int i = 0; i < names.length; i++) {
            // File names follow the string-array order: three names give f01.ttf, f02.ttf and
            // f03.ttf.
            fonts.add(new FontItem(names[i], "text/font/f0" + (i + 1) + ".ttf"));
        }
        return fonts;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        fonts.clear();
        fonts.addAll(loadFonts(context));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new ListFragment.LabelAdapter(inflater, fonts.size()) {
            @Override
            String label(int position) {
                return fonts.get(position).name;
            }

            @Override
            boolean isSelected(int position) {
                return position == selected;
            }

            @Override
            void onClicked(int position) {
                onFontClicked(this, position);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The base binding runs first, then the row gets its own font, which is loaded
                // again on every bind.
                super.onBindViewHolder(holder, position);
                ((TextView) holder.itemView).setTypeface(fonts.get(position).load(context));
            }
        });
        return list;
    }

    private void onFontClicked(RecyclerView.Adapter<?> adapter, int position) {
        int old = selected;
        selected = position;
        // Both the old and the new row are redrawn, so only one shows as selected. Tapping the
        // marked row just redraws it twice.
        adapter.notifyItemChanged(old);
        adapter.notifyItemChanged(position);
        Typeface typeface = fonts.get(position).load(requireContext());
        if (fontListener != null) {
            fontListener.onFontChanged(typeface, position);
        }
        if (listener != null) {
            listener.onFontSelected(typeface, position);
        }
    }
}
