// Stand-in for ExoPlayer 2 (DefaultLoadControl): a token the factory takes.
package com.google.android.exoplayer2;

/**
 * Empty here: ExoPlayer's DefaultLoadControl decides how much media is buffered.
 */
public class DefaultLoadControl {
}
