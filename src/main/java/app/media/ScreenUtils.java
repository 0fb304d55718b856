/*
 * Returns the screen size by passing the activity straight to PipLayoutUtils.getScreenSize.
 */
package app.media;

import android.app.Activity;

public class ScreenUtils {
    /** Returns {width, height} of the screen in pixels. */
    public static int[] getScreenSize(Activity activity) {
        return PipLayoutUtils.getScreenSize(activity);
    }
}
