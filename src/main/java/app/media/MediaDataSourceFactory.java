package app.media;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Data-source factory for the background video player; the sources are local files.
 */
public class MediaDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;

    public MediaDataSourceFactory(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }
}
