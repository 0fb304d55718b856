package app.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.slideshow.likee.videomaker.shortvideo.like.R;

/**
 * Rotates the photo in steps of 90 degrees and flips it. Apply reports a rotation (with the total
 * angle turned in this visit) through onImageRotated, an edit without rotation through
 * onBitmapEdited; Cancel reports onCancelled.
 */
public class ImageToolFragment extends ImageEditorBaseFragment {
    private Listener listener;
    private Bitmap current;
    private float degrees = 0;
    private ImageView preview;

    public interface Listener {
        void onImageRotated(Bitmap bitmap, float degrees);

        void onBitmapEdited(Bitmap bitmap);

        void onCancelled();
    }

    public static ImageToolFragment newInstance(Bundle args, Listener listener, Bitmap source) {
        ImageToolFragment fragment = new ImageToolFragment();
        fragment.setArguments(args);
        fragment.listener = listener;
        fragment.current = source;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_panel, container, false);
    }

    @Override
    protected void onViewReady() {
        preview = (ImageView) findView(R.id.panel_preview);
        preview.setImageBitmap(current);
        String[] labels = getResources().getStringArray(R.array.photo_tools);
        LinearLayout row = (LinearLayout) findView(R.id.panel_options);
        addButton(row, labels[0], v -> rotate(-90));
        addButton(row, labels[1], v -> rotate(90));
        addButton(row, labels[2], v -> transform(new Matrix(), -1, 1));
        addButton(row, labels[3], v -> transform(new Matrix(), 1, -1));
        findView(R.id.btn_panel_cancel).setOnClickListener(v -> {
            listener.onCancelled();
            closeOverlay();
        });
        findView(R.id.btn_panel_apply).setOnClickListener(v -> {
            if (degrees % 360 != 0) {
                listener.onImageRotated(current, degrees);
            } else {
                listener.onBitmapEdited(current);
            }
            closeOverlay();
        });
    }

    private void rotate(float angle) {
        degrees += angle;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        transform(matrix, 1, 1);
    }

    private void transform(Matrix matrix, float scaleX, float scaleY) {
        matrix.postScale(scaleX, scaleY);
        current = Bitmap.createBitmap(current, 0, 0, current.getWidth(), current.getHeight(), matrix, true);
        preview.setImageBitmap(current);
    }
}
