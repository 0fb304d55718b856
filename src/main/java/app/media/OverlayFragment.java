/*
 * Shows a row of numbered buttons, one per asset file in the chosen overlay folder, and previews
 * the source photo with the selected asset stretched over it. Every slider move or selection
 * renders again from a fresh copy of the source, so blends never stack. Apply hands the last
 * rendered bitmap to the listener and closes; cancel only closes. newInstance sets the listener
 * and the source as plain fields, not in the arguments.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Blends a texture or noise image (assets "overlay/texture" or "overlay/noise", chosen by the
 * "overlay" argument TEXTURE or NOISE) over the photo at the opacity of the slider.
 */
public class OverlayFragment extends ImageEditorBaseFragment {
    private OverlayListener listener;
    private Bitmap source;
    private Bitmap overlay;
    private Bitmap result;
    private ImageView preview;
    private SeekBar opacityBar;

    public interface OverlayListener {
        void onBitmapApplied(Bitmap bitmap);
    }

    public static OverlayFragment newInstance(Bundle args, OverlayListener listener, Bitmap source) {
        OverlayFragment fragment = new OverlayFragment();
        fragment.setArguments(args);
        fragment.listener = listener;
        fragment.source = source;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_panel, container, false);
    }

    @Override
    protected void onViewReady() {
        preview = (ImageView) findView(R.id.panel_preview);
        opacityBar = (SeekBar) findView(R.id.panel_seek_bar);
        opacityBar.setVisibility(View.VISIBLE);
        // Progress 0..255 maps straight onto Paint alpha, so the start value of 128 gives about
        // half opacity.
        opacityBar.setMax(255);
        opacityBar.setProgress(128);
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                render();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The argument is lower-cased with a fixed locale, so TEXTURE becomes overlay/texture.
        final String dir = "overlay/" + getArguments().getString("overlay").toLowerCase(Locale.US);
        String[] names = new String[0];
        try {
            names = requireContext().getAssets().list(dir);
            // Sorting makes button numbers follow file-name order, for example a.png is 1 and
            // b.png is 2.
            Arrays.sort(names);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LinearLayout row = (LinearLayout) findView(R.id.panel_options);
        for (int i = 0; i < names.length; i++) {
            final String path = dir + "/" + names[i];
            // path is a new final local on each pass, so each button's lambda captures its own
            // asset.
            addButton(row, String.valueOf(i + 1), v -> select(path));
        }
        // Preselects the first asset so the preview shows a blend as soon as the panel opens.
        select(dir + "/" + names[0]);

        findView(R.id.btn_panel_cancel).setOnClickListener(v -> closeOverlay());
        findView(R.id.btn_panel_apply).setOnClickListener(v -> {
            // result is whatever render last produced: the current asset at the current opacity.
            listener.onBitmapApplied(result);
            closeOverlay();
        });
    }

    private void select(String assetPath) {
        overlay = BitmapLoader.loadBitmap(getResources(), assetPath);
        render();
    }

    private void render() {
        // Starts from a new mutable ARGB_8888 copy each time, so blends made at earlier opacities
        // never pile up.
        result = source.copy(Bitmap.Config.ARGB_8888, true);
        // While overlay is null the blend is skipped and the preview shows the plain copy.
        if (overlay != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(opacityBar.getProgress());
            // Only the photo's own pixels are blended; the transparent bars around it stay clear.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            // A null source rect takes the whole overlay and scales it to fill the result,
            // ignoring its aspect ratio. FILTER_BITMAP_FLAG smooths that scaling.
            new Canvas(result).drawBitmap(overlay, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
        }
        preview.setImageBitmap(result);
    }
}
