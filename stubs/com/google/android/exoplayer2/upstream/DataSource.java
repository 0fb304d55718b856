// Stand-in for ExoPlayer 2 (upstream.DataSource): the data-source type; its Factory is what the source factory takes.
package com.google.android.exoplayer2.upstream;

/**
 * Empty here; ExoPlayer's DataSource reads bytes through open, read and close.
 */
public interface DataSource {

    interface Factory {
    }
}
