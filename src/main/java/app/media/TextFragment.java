/*
 * Inflates the text editor layout and wires each control to one listener method. Every keystroke
 * sends the whole current text, the three seek bars share one handler told apart by view id, and a
 * colour picker child fragment reports colours. The stickers button reports how many entries the
 * shared SpriteQueue holds at the moment of the click. The listener must be set before the view is
 * created and used.
 */
package app.media;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.mivitro.core.SpriteQueue;

import app.BorderColorFragment;

/**
 * Text pane: the text, its colour, opacity, size and shadow; a button to the sticker list and one
 * to close the pane.
 */
public class TextFragment extends EditorFragment {

    public interface Listener {
        void onTextChanged(String text);

        void onColorChanged(int color);

        void onOpacityChanged(int alpha);

        void onSizeChanged(int size);

        void onShadowChanged(int size);

        void onTextTabClosed();

        void onStickerTabClicked(int count);
    }

    private Listener listener;

    public TextFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editor_text, container, false);
        ((EditText) view.findViewById(R.id.edit_text_content)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit with the full text, not just the changed span, so deleting
                // everything sends "".
                listener.onTextChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        int[] bars = {R.id.seek_bar_opacity, R.id.seek_bar_size, R.id.seek_bar_shadow};
        // The loop variable is a fresh, effectively final value on each pass, so each anonymous
        // listener captures its own bar's id.
        for (int id : bars) {
            ((SeekBar) view.findViewById(id)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Progress set from code is ignored, so restoring a bar's position does not
                    // echo back to the listener.
                    if (!fromUser) return;
                    // Any bar other than opacity and size is treated as the shadow bar.
                    if (id == R.id.seek_bar_opacity) listener.onOpacityChanged(progress);
                    else if (id == R.id.seek_bar_size) listener.onSizeChanged(progress);
                    else listener.onShadowChanged(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
        }
        // The picker goes into this fragment's own child manager, inside R.id.layout_colors of the
        // view just inflated.
        getChildFragmentManager().beginTransaction()
                .add(R.id.layout_colors, new BorderColorFragment().withListener(color -> listener.onColorChanged(color)))
                .commit();
        view.findViewById(R.id.btn_stickers).setOnClickListener(v ->
                listener.onStickerTabClicked(SpriteQueue.getInstance().size()));
        view.findViewById(R.id.btn_close).setOnClickListener(v -> listener.onTextTabClosed());
        return view;
    }
}
