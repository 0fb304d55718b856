/*
 * Builds one button per tab name and, on a tap, clears the sub-panel and refills it with that
 * tab's controls: a text field, font, colour or align buttons, a seek bar, or move buttons. Every
 * action goes to an EditorListener. The last values pushed through the setters are cached so that
 * a seek bar created later starts from them, and each bar field is non-null only while its tab is
 * open; the open tab is mirrored into the static EditImageActivity.textOptionState.
 */
package app.media;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.soltara.editimage.activity.EditImageActivity;

/**
 * The options of the selected text sticker: a row of tabs (R.array.text_option_tabs), each opening
 * a sub-panel above it. EditImageActivity.textOptionState holds the open tab + 1, or 0 for none.
 */
public class TextOptionsFragment extends ImageEditorBaseFragment {
    private static final Typeface[] FONTS = {Typeface.DEFAULT, Typeface.SERIF, Typeface.SANS_SERIF, Typeface.MONOSPACE};
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private EditorListener listener;
    private int selectedPosition;
    /**
     * Cached slider positions: sliderValue for spacing, alphaValue for opacity, and
     * selectedPosition for the effect bar; each setter updates its cache even while its bar is
     * absent.
     */
    private int sliderValue = 0;
    private int alphaValue = 255;
    private LinearLayout subPanel;
    /**
     * Null unless their own tab is open; closeSubPanel clears them so the setters never move a bar
     * that has been removed.
     */
    private SeekBar spacingBar;
    private SeekBar alphaBar;
    private SeekBar effectBar;

    public static TextOptionsFragment newInstance(int selectedIndex) {
        TextOptionsFragment fragment = new TextOptionsFragment();
        fragment.selectedPosition = selectedIndex;
        return fragment;
    }

    public TextOptionsFragment setListener(EditorListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_panel, container, false);
    }

    @Override
    protected void onViewReady() {
        subPanel = (LinearLayout) findView(R.id.sub_panel);
        String[] tabs = getResources().getStringArray(R.array.text_option_tabs);
        LinearLayout row = (LinearLayout) findView(R.id.button_row);
        for (int i = 0; i < tabs.length; i++) {
            final int tab = i;
            addButton(row, tabs[i], v -> showSubPanel(tab));
        }
    }

    private void showSubPanel(int tab) {
        // Clearing first keeps only one tab's controls on screen and drops the old bar references.
        closeSubPanel();
        // Stored one-based so that 0 can mean no tab: tab 3, opacity, stores 4.
        EditImageActivity.textOptionState = tab + 1;
        subPanel.setVisibility(View.VISIBLE);
        switch (tab) {
            case 0:
                final EditText editText = new EditText(requireContext());
                editText.setMinEms(8);
                subPanel.addView(editText);
                // A fresh empty field is made each time the tab opens; OK trims the input and
                // ignores it when empty, so "  " sends nothing.
                addButton(subPanel, getString(android.R.string.ok), v -> {
                    String text = editText.getText().toString().trim();
                    if (!text.isEmpty()) {
                        listener.updateText(text);
                    }
                });
                break;
            case 1:
                String[] fonts = getResources().getStringArray(R.array.text_fonts);
                for (int i = 0; i < fonts.length; i++) {
                    // Font name i pairs with FONTS[i], so the text_fonts array may hold at most
                    // four entries.
                    final Typeface typeface = FONTS[i];
                    addButton(subPanel, fonts[i], v -> listener.setTextTypeface(typeface));
                }
                break;
            case 2:
                for (final int color : COLORS) {
                    // Swatch buttons have no label; addButton returns the view, which is then
                    // painted in its colour.
                    addButton(subPanel, "", v -> listener.setTextColor(color)).setBackgroundColor(color);
                }
                break;
            case 3:
                // Opacity runs from 0 to 255 and starts from the cached alphaValue.
                alphaBar = addSeekBar(subPanel, 255, alphaValue, value -> listener.setTextAlpha(value));
                // Called after alphaBar is assigned, so a value the listener sends back through
                // setAlphaValue during this call moves the new bar.
                listener.syncTextAlpha();
                break;
            case 4:
                String[] aligns = getResources().getStringArray(R.array.text_aligns);
                addButton(subPanel, aligns[0], v -> listener.alignTextLeft());
                addButton(subPanel, aligns[1], v -> listener.alignTextCenter());
                addButton(subPanel, aligns[2], v -> listener.alignTextRight());
                break;
            case 5:
                // Spacing runs from 0 to 100 and starts from the cached sliderValue; the sync
                // after it can likewise move the bar through setSliderValue.
                spacingBar = addSeekBar(subPanel, 100, sliderValue, value -> listener.setTextLineSpacing(value));
                listener.syncTextOptions();
                break;
            case 6:
                // The effect slider runs from 0 to 100 and starts from selectedPosition;
                // syncTextOptions may move it back through setSelectedPosition.
                effectBar = addSeekBar(subPanel, 100, selectedPosition, value -> listener.onTextEffectChanged(value));
                listener.syncTextOptions();
                break;
            // Every tab index from 7 up shows eight move, rotate and zoom buttons, each passing
            // that tab index to the listener, so text_moves needs at least eight entries.
            default:
                String[] moves = getResources().getStringArray(R.array.text_moves);
                addButton(subPanel, moves[0], v -> listener.moveTextUp(tab));
                addButton(subPanel, moves[1], v -> listener.moveTextDown(tab));
                addButton(subPanel, moves[2], v -> listener.moveTextLeft(tab));
                addButton(subPanel, moves[3], v -> listener.moveTextRight(tab));
                addButton(subPanel, moves[4], v -> listener.rotateTextLeft(tab));
                addButton(subPanel, moves[5], v -> listener.rotateTextRight(tab));
                addButton(subPanel, moves[6], v -> listener.zoomInText(tab));
                addButton(subPanel, moves[7], v -> listener.zoomOutText(tab));
                break;
        }
    }

    public boolean isSubPanelShown() {
        // False before the view is ready, while subPanel is still null.
        return subPanel != null && subPanel.getChildCount() > 0;
    }

    public void closeSubPanel() {
        // Needs onViewReady to have run, since subPanel is used without a null check.
        EditImageActivity.textOptionState = 0;
        subPanel.removeAllViews();
        subPanel.setVisibility(View.GONE);
        spacingBar = null;
        alphaBar = null;
        effectBar = null;
    }

    /** Line spacing shown by the spacing slider. */
    public void setSliderValue(int value) {
        sliderValue = value;
        if (spacingBar != null) {
            spacingBar.setProgress(value);
        }
    }

    public void setAlphaValue(int alpha) {
        alphaValue = alpha;
        if (alphaBar != null) {
            alphaBar.setProgress(alpha);
        }
    }

    /** Position of the style (text effect) slider. */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        if (effectBar != null) {
            effectBar.setProgress(position);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the panel tells the parent ImageEditorFragment to close, and the cast requires
        // that parent type.
        if (hidden) {
            ((ImageEditorFragment) getParentFragment()).onClose();
        }
        // When the panel is shown again with no tab recorded in the shared state, leftover
        // sub-panel views are cleared.
        if (!hidden && EditImageActivity.textOptionState == 0 && subPanel != null) {
            closeSubPanel();
        }
    }
}
