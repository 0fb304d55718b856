/*
 * Resolves a chooser result to a local file path in one of two ways. The first rewrites a document
 * path containing "primary:" onto external storage as plain string work. The second asks the
 * content resolver for the provider's data path and uses it when that file exists. Otherwise it
 * copies the stream into the cache folder. Both methods are static and keep no state between
 * calls.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns what a file chooser returns into a file path.
 */
public class MediaPathUtils {

    /**
     * Maps a document path such as "/document/primary:Music/a.mp3" to "<external storage>/Music/a.mp3".
     * Returns "" when the path has no such form.
     */
    public static String getRealPath(String uriPath) {
        int primary = uriPath.indexOf("primary:");
        if (primary >= 0) {
            // The 8 skipped characters are exactly "primary:", so in the documented example the
            // text "Music/a.mp3" is appended after a separator.
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + uriPath.substring(primary + 8);
        }
        return "";
    }

    /**
     * The file behind a content Uri: its "_data" column when that file exists, otherwise a copy of
     * the stream in the cache folder under the document's display name.
     */
    public static String getPathFromUri(Context context, Uri uri) throws IOException {
        // This fallback name is used when the provider supplies no display name.
        String name = uri.getLastPathSegment();
        // Try-with-resources closes the cursor, and a null cursor is allowed; in that case the
        // data and name lookups are skipped.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String data = dataColumn >= 0 ? cursor.getString(dataColumn) : null;
                // Checking existence keeps a stale or missing data path from being returned; in
                // that case the stream is copied instead.
                if (data != null && new File(data).exists()) {
                    return data;
                }
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameColumn >= 0 && cursor.getString(nameColumn) != null) {
                    name = cursor.getString(nameColumn);
                }
            }
        }
        // getName keeps only the last path component, so a name such as "x/y.mp3" becomes "y.mp3"
        // inside the cache folder. An earlier copy with the same name is overwritten.
        File copy = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int len;
            // The copy runs in 8 KB chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        return copy.getAbsolutePath();
    }
}
