// Stand-in for ExoPlayer 2 (SimpleExoPlayer): hands playback on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {

    private static final String TAG = "SimpleExoPlayer";

    private final Context context;
    private MediaPlayer player = new MediaPlayer();
    private boolean prepared = false;
    private boolean playWhenReady = false;
    private int repeatMode = 0;
    private float volume = 1f;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    /** 0 off, 1 repeat one, 2 repeat all. */
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        try {
            player.setLooping(repeatMode != 0);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        try {
            player.setVolume(volume, volume);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Empty in this stub: ExoPlayer applies the new speed, while here playback stays at normal
     * speed.
     */
    public void setPlaybackParameters(PlaybackParameters parameters) {
    }

    public void prepare(MediaSource source) {
        prepared = false;
        try {
            player.reset();
            player.setDataSource(context, source.getUri());
            player.setLooping(repeatMode != 0 || source instanceof LoopingMediaSource);
            player.setVolume(volume, volume);
            // MediaPlayer.prepare blocks the calling thread, and failures are only logged, unlike
            // ExoPlayer, which prepares on its own thread and reports errors to listeners.
            player.prepare();
            prepared = true;
            if (playWhenReady) {
                player.start();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) {
            return;
        }
        try {
            if (playWhenReady) {
                player.start();
            } else if (player.isPlaying()) {
                player.pause();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void stop() {
        try {
            if (prepared) {
                player.stop();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        prepared = false;
    }

    public void release() {
        try {
            player.release();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        prepared = false;
    }

    public void seekTo(long positionMs) {
        try {
            if (prepared) {
                player.seekTo((int) positionMs);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void setVideoSurface(Surface surface) {
        try {
            player.setSurface(surface);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
