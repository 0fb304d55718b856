package app.media;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Data-source factory for the background video player; the sources are local files.
 */
public class MediaDataSourceFactory implements DataSource.Factory {

    public MediaDataSourceFactory(Context context, String userAgent) {
    }
}
