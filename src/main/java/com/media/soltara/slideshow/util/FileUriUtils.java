/*
 * Builds a content Uri for a file by passing it to FileProvider with an authority made from the
 * running package name plus ".provider".
 */
package com.media.soltara.slideshow.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content Uris for files shared with other apps, through the app's FileProvider
 * (authority "<package>.provider", paths in res/xml/file_paths.xml).
 */
public class FileUriUtils {

    public static Uri getUriForFile(Context context, File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for that authority.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
