/*
 * A callback that hands one Bitmap result to its receiver.
 */
package app.media;

import android.graphics.Bitmap;

public interface BitmapResultListener {
    void onResult(Bitmap bitmap);
}
