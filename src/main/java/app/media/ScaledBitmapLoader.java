/*
 * Loads an image file as a bitmap that fits a requested size and is turned upright according to
 * its EXIF orientation. load reads the rotation, then computes the target width and height, then
 * decodes; decodeScaled reads rotation and the scaled size from fields, so that order is required.
 * Decoding subsamples by powers of two and then scales with a matrix to the exact target. On an
 * IOException it shows a toast and returns null.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class ScaledBitmapLoader{

    private Context context;
    /**
     * Holds the subsampled bitmap before the final scale and rotation are applied.
     */
    private Bitmap bitmap;
    private int scaledHeight;
    private int scaledWidth;

    public ScaledBitmapLoader(Context context){
        this.context = context;
    }
    float rotation;

    private Bitmap decodeScaled(String imagePath, int width, int height) {
        try {
            // Calculate dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only pass reads the image size without allocating pixels.
            options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(imagePath)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int w = options.outWidth;
            int h = options.outHeight;
            int s = 1;
            // Halves only while half the width still exceeds the target, so the sampled width
            // never drops below the target. Example: 4000 wide and a target of 1000 gives s = 2 and
            // w = 2000, then scaleW = 0.5.
            while (w / 2 > width) {
                w = w / 2;
                h = h / 2;
                s *= 2;
            }
            float scaleW = (float) width / (float) w;
            // Height is halved along with width, so both scale factors are measured against the
            // sampled size.
            float scaleH = (float) height / (float) h;
            // Decode with the computed sample size
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = s;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (FileInputStream in = new FileInputStream(imagePath)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // BitmapFactory returns null when it can't decode the stream.
            if (bitmap == null) {
                return null;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(scaleW, scaleH);
            // Rotation follows scaling, so for 90 or 270 degrees the returned bitmap's width and
            // height are swapped relative to the target.
            matrix.postRotate(rotation);

            // The filter flag smooths the scaled result.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (final IOException e) {
            Toast.makeText(context, "Image format not supported...please choose other image...", Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Fits the longer side to size and scales the other by the aspect ratio. Example: 4000x3000
     * with size 1000 gives ratio 1.333, width 1000 and height 750. A square image takes the else
     * branch and gives size by size.
     */
    private void computeTargetSize(String imagePath, int size){

        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        imageOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, imageOptions);
        float aspectRatio = (float) imageOptions.outWidth / (float) imageOptions.outHeight;

        if (aspectRatio > 1) {
            scaledWidth = size;
            scaledHeight = (int) (scaledWidth / aspectRatio);
        }
        else {
            scaledHeight = size;
            scaledWidth = (int) (scaledHeight * aspectRatio);
        }
    }

    private float readExifRotation(String imagePath){
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // Untagged files count as normal orientation.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                case ExifInterface.ORIENTATION_NORMAL:
                // Mirrored and transposed orientations also fall through to 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file is treated as unrotated.
            e.printStackTrace();
        }
        return 0;
    }

    public Bitmap load(String filePath, int desiredSizeInPixels){
        rotation = readExifRotation(filePath);
        computeTargetSize(filePath, desiredSizeInPixels);
        return decodeScaled(filePath, scaledWidth, scaledHeight);
    }
}
