// Stand-in for ExoPlayer 2 (trackselection.DefaultTrackSelector): a token the factory takes.
package com.google.android.exoplayer2.trackselection;

/**
 * Empty here; ExoPlayer's selector picks the tracks to play.
 */
public class DefaultTrackSelector {
}
