// Stand-in for ExoPlayer 2 (DefaultRenderersFactory): a token the factory takes.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    /**
     * The context is dropped; ExoPlayer's factory builds the audio and video renderers from it.
     */
    public DefaultRenderersFactory(Context context) {
    }
}
