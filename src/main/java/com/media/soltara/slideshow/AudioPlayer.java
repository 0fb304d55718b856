/*
 * Plays one music track from a file path through a single MediaPlayer, starting at the track's
 * start time. loadTrack stores that start and rebuilds the player. play, pause, seekBy and the two
 * getters act only while a player exists, and the getters return -1 when there is none. A
 * completion listener sets a flag that callers read through isCompleted. release stops and frees
 * the player, and it also runs before each new track is prepared.
 */
package com.media.soltara.slideshow;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import app.media.Music;
import com.media.soltara.slideshow.util.LogUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;
import java.io.IOException;

public class AudioPlayer {
   private static final String TAG = "AudioPlayer";
   private Context context;
   private MediaPlayer mediaPlayer;
   /**
    * Start offset of the current track, taken from the track's start time. Both prepareSource and
    * seekBy seek relative to it, not to the live playback point.
    */
   private long position;
   /**
    * Set by the completion listener and cleared only when an existing file is about to be
    * prepared.
    */
   private boolean completed = false;

   public AudioPlayer(Context context) {
      this.context = context;
   }

   /**
    * Each call releases the player of the earlier track and builds a new one. A missing file only
    * shows a message and leaves that player unprepared. A failure to load releases it and sets the
    * field to null, so the null-guarded methods do nothing.
    */
   private void prepareSource(String path) {
      this.release();
      this.mediaPlayer = new MediaPlayer();

      try {
         if (!(new File(path)).exists()) {
            Toast.makeText(this.context, R.string.msg_cannot_play_music, Toast.LENGTH_SHORT).show();
         } else {
            this.completed = false;
            this.mediaPlayer.setDataSource(path);
            this.mediaPlayer.prepare();
            // Begins playback at the stored start instead of zero. The long is cast to int for
            // seekTo.
            this.mediaPlayer.seekTo((int)this.position);
            this.mediaPlayer.setOnCompletionListener(this::onPlaybackComplete);
         }
      } catch (Exception e) {
         LogUtils.logInfo(TAG, "prepare music failed!");
         this.mediaPlayer.release();
         this.mediaPlayer = null;
         e.printStackTrace();
      }

   }

   private void onPlaybackComplete(MediaPlayer player) {
      this.completed = true;
   }

   /**
    * Builds the player from an app resource instead of a file and seeks it to the stored position.
    * It attaches no completion listener, so completed is not set here.
    */
   private void createFromResource(int resId) {
      this.mediaPlayer = MediaPlayer.create(this.context, resId);
      this.mediaPlayer.seekTo((int)this.position);
   }

   /**
    * The target is measured from the track start. For example, with position 5000 and offset 2000
    * it seeks to 7000, whatever the player is currently playing.
    */
   public void seekBy(long offset) {
      if (this.mediaPlayer != null) {
         this.mediaPlayer.seekTo((int)(this.position + offset));
      }

   }

   public void loadTrack(Music music) {
      // Set before prepareSource because that method seeks to this value once the file is
      // prepared.
      this.position = music.startTime;
      this.prepareSource(music.path);
   }

   public int getDuration() {
      return this.mediaPlayer != null ? this.mediaPlayer.getDuration() : -1;
   }

   public void pause() {
      if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
         this.mediaPlayer.pause();
      }

   }

   public void play() {
      if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
         this.mediaPlayer.start();
      }

   }

   public void release() {
      if (this.mediaPlayer != null) {
         // The player is stopped before it is released, and the field is then nulled so the
         // guarded methods skip it.
         this.mediaPlayer.stop();
         this.mediaPlayer.release();
         this.mediaPlayer = null;
      }

   }

   public int getCurrentPosition() {
      return this.mediaPlayer != null ? this.mediaPlayer.getCurrentPosition() : -1;
   }

   public boolean isCompleted() {
      return this.completed;
   }
}
