// Stand-in for ExoPlayer 2 (source.LoopingMediaSource): wraps a source that the player loops.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class LoopingMediaSource implements MediaSource {

    private final MediaSource source;

    public LoopingMediaSource(MediaSource source) {
        this.source = source;
    }

    @Override
    public Uri getUri() {
        // Only the Uri passes through; ExoPlayer's version repeats the source itself, while here
        // SimpleExoPlayer.prepare loops when it sees this class.
        return source.getUri();
    }
}
