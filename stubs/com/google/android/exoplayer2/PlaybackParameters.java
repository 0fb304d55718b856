// Stand-in for ExoPlayer 2 (PlaybackParameters): a token the player takes (the app plays at speed 1).
package com.google.android.exoplayer2;

public class PlaybackParameters {

    /**
     * The speed is dropped here; ExoPlayer keeps it for the player to apply.
     */
    public PlaybackParameters(float speed) {
    }
}
