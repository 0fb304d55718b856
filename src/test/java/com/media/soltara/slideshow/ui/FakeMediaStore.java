/*
 * A content provider that install registers under the "media" authority; it answers queries from
 * the static ROWS map and records inserts in INSERTED. Tests call install first, which empties
 * both static collections so rows from one test don't leak into the next. They then fill ROWS per
 * uri and create image files with the file helpers. The state is static, so the provider instance
 * Robolectric builds and the test code see the same collections.
 */
package com.media.soltara.slideshow.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for the device's media store (authority "media"): a query of a MediaStore uri
 * answers the rows the test put in for it.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Keyed by the exact uri queried; a uri with no entry makes query return null.
     */
    static final Map<Uri, MatrixCursor> ROWS = new HashMap<>();
    /** The values of each insert, in order. */
    public static final List<ContentValues> INSERTED = new ArrayList<>();
    /** A 2x2 PNG. */
    static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR42mMwTjvzH4QZYAwAUI4JkV2TqdsAAAAASUVORK5CYII=", 0);

    public static void install() {
        ROWS.clear();
        INSERTED.clear();
        // Builds the provider and binds it to the "media" authority, so resolver calls for
        // MediaStore uris reach it.
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
    }

    /** A file under external storage, e.g. "DCIM/Camera/a.png". */
    static String file(String relativePath, byte[] bytes) throws IOException {
        // The path is taken relative to the external storage root.
        return file(new File(Environment.getExternalStorageDirectory(), relativePath), bytes);
    }

    static String file(File f, byte[] bytes) throws IOException {
        // Missing parent folders are created first; an existing file at the path is overwritten.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f.getAbsolutePath();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, arguments and sort order are ignored; only the uri picks the
        // rows.
        return ROWS.get(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the values are kept, and the caller gets no uri for the new row.
        INSERTED.add(values);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update change nothing and report zero rows affected.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
