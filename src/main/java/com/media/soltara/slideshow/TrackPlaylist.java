/*
 * Holds, as a process-wide singleton, the ordered list of music tracks for the slideshow. addTrack
 * stamps each track with a rising order number. getStartOffset finds where a track begins by
 * summing the lengths before it. getPlaybackClips cuts the tracks into audio segments that match
 * the slideshow length from SlideManager. getTracks hands out the live list, so every caller
 * shares and can change the same state.
 */
package com.media.soltara.slideshow;

import com.mivitro.core.SlideManager;

import java.util.ArrayList;
import java.util.List;

import app.media.AudioWriterThread;
import app.media.Music;

public class TrackPlaylist {
   /**
    * Volatile, so the double-checked locking in getInstance publishes a fully built instance,
    * created once.
    */
   private static volatile TrackPlaylist instance;
   private List<Music> tracks = new ArrayList<>();
   /**
    * Never reset, either by clear or by setTracks, and setTracks assigns no order values.
    */
   private int nextOrder = 0;

   private TrackPlaylist() {
   }

   public static TrackPlaylist getInstance() {
      if (instance == null) {
         synchronized(TrackPlaylist.class) {
            if (instance == null) {
               instance = new TrackPlaylist();
            }
         }
      }

      return instance;
   }

   public Music removeTrack(int index) {
      return this.tracks.remove(index);
   }

   /**
    * For example, with durations 3000 and 5000, index 2 gives 8000 and index 0 gives 0. An index
    * past the list size throws.
    */
   public long getStartOffset(int index) {
      long offset = 0L;

      for(int i = 0; i < index; ++i) {
         Music track = this.tracks.get(i);
         offset += track.duration;
      }

      return offset;
   }

   public void setTracks(List<Music> newTracks) {
      this.tracks.clear();
      this.tracks.addAll(newTracks);
   }

   public int size() {
      return this.tracks.size();
   }

   public Music getTrack(int index) {
      return this.tracks.get(index);
   }

   public boolean isEmpty() {
      return this.tracks.isEmpty();
   }

   // Splits the tracks into segments that together fill the total video duration
   public List<AudioWriterThread.AudioSegment> getPlaybackClips() {
      long totalDuration = SlideManager.getInstance().totalDurationExceptLast();
      List<AudioWriterThread.AudioSegment> clips = new ArrayList<>();
      // A lone track gets the whole total duration, whatever its own length. An empty list skips
      // this branch and the loop, and returns no clips.
      if (this.tracks.size() == 1) {
         Music single = this.tracks.get(0);
         clips.add(new AudioWriterThread.AudioSegment(single.path, single.startTime, single.endTime, totalDuration));
         return clips;
      } else {
         long elapsed = 0L;

         Music track;
         for(int i = 0; i < this.tracks.size(); ++i) {
            track = this.tracks.get(i);
            elapsed += track.duration;
            // For example, with a total of 10000 and durations 4000 and 8000, the first clip keeps
            // 4000. The second reaches 12000 and is cut to 8000 - 2000 = 6000, which fills the
            // total exactly.
            if (elapsed > totalDuration) {
               clips.add(new AudioWriterThread.AudioSegment(track.path, track.startTime, track.endTime, track.duration - (elapsed - totalDuration)));
               break;
            }

            // If the last track is reached before the total, its clip is resized to the remaining
            // time. With durations 3000 and 4000 and a total of 10000, the last clip gets 7000.
            if (i == this.tracks.size() - 1) {
               clips.add(new AudioWriterThread.AudioSegment(track.path, track.startTime, track.endTime, totalDuration - (elapsed - track.duration)));
            } else {
               clips.add(new AudioWriterThread.AudioSegment(track.path, track.startTime, track.endTime, track.duration));
            }
         }

         return clips;
      }
   }

   public void addTrack(Music track) {
      // Takes the counter value before the track is appended, so orders follow the order of
      // insertion.
      track.order = this.nextOrder;
      this.tracks.add(track);
      ++this.nextOrder;
   }

   public List<Music> getTracks() {
      return this.tracks;
   }

   public void clear() {
      this.tracks.clear();
   }
}
