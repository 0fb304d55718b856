package app.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the photo-editor fragments: keeps the host activity and calls initData and onViewReady.
 */
public class ImageEditorBaseFragment extends Fragment {
    protected FragmentActivity hostActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        hostActivity = requireActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewReady();
    }

    /** A panel below the photo that ends (apply, cancel or Back) brings the editor's tool bar back. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getParentFragment() instanceof ImageEditorFragment) {
            ((ImageEditorFragment) getParentFragment()).onClose();
        }
    }

    protected View findView(int id) {
        return getView().findViewById(id);
    }

    /** Adds a button with the given label to a row of the panel and returns it. */
    protected Button addButton(ViewGroup row, CharSequence label, View.OnClickListener listener) {
        Button button = new Button(requireContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        row.addView(button);
        return button;
    }

    /** Adds a slider 0..max to a row of the panel; each change the user makes goes to onChange. */
    protected SeekBar addSeekBar(ViewGroup row, int max, int progress, final StickerAlphaFragment.Listener onChange) {
        SeekBar bar = new SeekBar(requireContext());
        bar.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (240 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    onChange.onAlphaChanged(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        row.addView(bar);
        return bar;
    }

    /** Closes an overlay panel: pops it from the activity's back stack. */
    protected void closeOverlay() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    protected void onViewReady() {
    }

    protected void initData() {
    }
}
