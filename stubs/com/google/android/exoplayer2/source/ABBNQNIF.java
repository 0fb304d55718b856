// Stand-in for ExoPlayer 2 (source.ABBNQNIF (looping media source, scrambled name)): wraps a source that the player loops.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class ABBNQNIF implements MediaSource {

    private final MediaSource source;

    public ABBNQNIF(MediaSource source) {
        this.source = source;
    }

    @Override
    public Uri getUri() {
        return source.getUri();
    }
}
