/*
 * Builds a horizontally scrolling row of square colour swatches in code, with no layout file, and
 * keeps one of them marked as selected. onCreateView reads the arguments, adds the optional
 * transparent swatch before the fixed palette, then calls setBorderColor to paint every swatch. A
 * tap repaints the row and then notifies the listener set through withListener. Each swatch
 * carries its colour as its view tag, which setBorderColor reads back both to fill the swatch and
 * to compare it with the selection.
 */
package app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A row of colour swatches; a tap selects one and reports its colour. Arguments:
 * EXTRA_PREV_BORDER_COLOR (preselected colour) and EXTRA_HAS_TRANSPARENT_COLOR (adds a transparent
 * swatch first).
 */
public class BorderColorFragment extends Fragment {
    /**
     * Order here is the left-to-right swatch order, after the transparent swatch when that one is
     * requested.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, 0xFFFF9800, Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, 0xFF9C27B0, Color.MAGENTA, Color.GRAY};
    private ColorSelectListener listener;
    private LinearLayout row;
    /**
     * White is used when no preselected colour argument is given; a value stored by setBorderColor
     * before the view exists is also kept here.
     */
    private int borderColor = Color.WHITE;

    public Fragment withListener(ColorSelectListener listener) {
        this.listener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        HorizontalScrollView scroll = new HorizontalScrollView(requireContext());
        row = new LinearLayout(requireContext());
        scroll.addView(row);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The field's current value is the fallback, so a colour set before the view was created
        // survives when the argument is absent.
        borderColor = args.getInt("EXTRA_PREV_BORDER_COLOR", borderColor);
        if (args.getBoolean("EXTRA_HAS_TRANSPARENT_COLOR")) addSwatch(Color.TRANSPARENT);
        for (int color : COLORS) addSwatch(color);
        setBorderColor(borderColor);
        return scroll;
    }

    private void addSwatch(int color) {
        // 40 dp converted to pixels; the margins are a fifth of that, e.g. 8 px on each side at
        // density 1.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        View swatch = new View(requireContext());
        swatch.setTag(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(size / 5, size / 5, size / 5, size / 5);
        row.addView(swatch, lp);
        swatch.setOnClickListener(v -> {
            setBorderColor(color);
            // The row is repainted before the listener runs, so the new selection is already shown
            // when the listener is called.
            listener.onColorSelected(color);
        });
    }

    /**
     * Marks the swatch of that colour with a thick orange ring; the others get a thin grey one.
     */
    public void setBorderColor(int color) {
        borderColor = color;
        // Before onCreateView there is no row, so only the field is stored and onCreateView paints
        // it later.
        if (row == null) return;
        for (int i = 0; i < row.getChildCount(); i++) {
            View swatch = row.getChildAt(i);
            GradientDrawable d = new GradientDrawable();
            // A fresh drawable is built on every call, so the fill colour comes back from the tag
            // that addSwatch set.
            d.setColor((int) swatch.getTag());
            boolean selected = (int) swatch.getTag() == color;
            d.setStroke(selected ? 8 : 2, selected ? 0xFFFF9800 : Color.GRAY);
            swatch.setBackground(d);
        }
    }
}
