// Stand-in for ExoPlayer 2 (source.MediaSource): a playable source, carrying its Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    /**
     * ExoPlayer's MediaSource has no getUri; the stub player needs it to hand the Uri to
     * MediaPlayer.
     */
    Uri getUri();
}
