// Stand-in for ExoPlayer 2 (ExoPlayerFactory): builds the MediaPlayer-backed SimpleExoPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        // The factory, selector and load control are ignored, unlike ExoPlayer, where they shape
        // the player.
        return new SimpleExoPlayer(context);
    }
}
