// Stand-in for ExoPlayer 2 (source.EBDTHFUD (progressive media source, scrambled name)): a source for one Uri, made by its nested factory CAGJPTRQ.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public class EBDTHFUD implements MediaSource {

    private final Uri uri;

    EBDTHFUD(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public static class CAGJPTRQ {

        public CAGJPTRQ(DataSource.Factory dataSourceFactory) {
        }

        public EBDTHFUD VTDGYE(Uri uri) {
            return new EBDTHFUD(uri);
        }
    }
}
