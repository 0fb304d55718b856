/*
 * Inflates the adjust pane, mirrors the seek bar's progress into the value text, and forwards user
 * drags and the rotate button to the Listener set through setListener. The page id given to
 * newInstance is passed back on onSeekStart, so the host can tell which pane began a drag.
 * setValue and setProgress let the host drive the pane and do nothing until the view exists.
 */
package app.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.slideshow.likee.videomaker.shortvideo.like.R;

/**
 * Adjust pane: a 0-100 bar with its value, and a rotate button.
 */
public class AdjustFragment extends EditorFragment {

    public interface Listener {
        void onSeekStart(int tag);

        void onAdjustChanged(int value);

        void onBrushSizeChanged(int size);

        void onRotationChanged(int degrees);

        void onBorderChanged(int width);
    }

    private Listener listener;
    /**
     * This is the tag reported by onSeekStart; it is set only by newInstance.
     */
    private int pageId;
    private SeekBar seekBar;
    private TextView valueText;

    public static AdjustFragment newInstance(int pageId) {
        AdjustFragment fragment = new AdjustFragment();
        fragment.pageId = pageId;
        return fragment;
    }

    public AdjustFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void setValue(int value) {
        if (valueText != null) valueText.setText(String.valueOf(value));
    }

    public void setProgress(int progress) {
        if (seekBar != null) seekBar.setProgress(progress);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editor_adjust, container, false);
        valueText = view.findViewById(R.id.text_value);
        seekBar = view.findViewById(R.id.seek_bar_adjust);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // This runs for programmatic setProgress calls too, so the text always matches the
                // bar.
                setValue(progress);
                // Only user drags reach the listener, so a host calling setProgress does not get
                // its own value echoed back.
                if (fromUser) listener.onAdjustChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                listener.onSeekStart(pageId);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Each tap asks for a further 90 degrees; the pane keeps no angle of its own.
        view.findViewById(R.id.btn_rotate).setOnClickListener(v -> listener.onRotationChanged(90));
        return view;
    }
}
