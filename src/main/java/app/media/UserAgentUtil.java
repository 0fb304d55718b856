/*
 * Builds an identification string from the given app name, the installed version name and the
 * Android release; it never fails on a missing package, because that lookup error becomes "?".
 */
package app.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class UserAgentUtil {

    /** For example "Slideshow/1.0.3 (Linux;Android 15)". */
    public static String getUserAgent(Context context, String appName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return appName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
