package app.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.slideshow.likee.videomaker.shortvideo.like.R;

/**
 * One-tap colour effects with a preview. The labels are R.array.photo_effects, in this order.
 */
public class ImageEffectFragment extends ImageEditorBaseFragment {
    private static final Filter[] EFFECTS = {
            null,
            new SaturationFilter(0f),
            new SepiaFilter(1f, 1f),
            new RgbFilter(0.3f, 1f, 0.8f),
            new RgbFilter(-0.2f, 1f, 1.2f),
            new ContrastFilter(1.3f)};
    private Listener listener;
    private Bitmap source;
    private Bitmap result;

    public interface Listener {
        void onBitmapResult(Bitmap bitmap);
    }

    public static ImageEffectFragment newInstance(Listener listener, Bitmap source) {
        ImageEffectFragment fragment = new ImageEffectFragment();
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
        final ImageView preview = (ImageView) findView(R.id.panel_preview);
        result = source;
        preview.setImageBitmap(result);
        String[] labels = getResources().getStringArray(R.array.photo_effects);
        LinearLayout row = (LinearLayout) findView(R.id.panel_options);
        for (int i = 0; i < EFFECTS.length; i++) {
            final Filter effect = EFFECTS[i];
            addButton(row, labels[i], v -> {
                result = effect == null ? source : effect.apply(source);
                preview.setImageBitmap(result);
            });
        }
        findView(R.id.btn_panel_cancel).setOnClickListener(v -> closeOverlay());
        findView(R.id.btn_panel_apply).setOnClickListener(v -> {
            listener.onBitmapResult(result);
            closeOverlay();
        });
    }
}
