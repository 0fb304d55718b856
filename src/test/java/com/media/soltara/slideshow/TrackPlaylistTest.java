/*
 * Checks how TrackPlaylist cuts its tracks into AudioSegments that fill the video, whose length it
 * takes from SlideManager. Both are singletons, so each test empties them and builds a fresh
 * three-slide show first.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;

import com.mivitro.core.SlideManager;
import com.mivitro.core.Slide;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import app.media.AudioWriterThread;
import app.media.Music;

public class TrackPlaylistTest {

    @Before
    public void setUp() {
        // Tracks or slides left by an earlier test would change both the segments and the video
        // length.
        TrackPlaylist.getInstance().clear();
        SlideManager.getInstance().clear();
        // Three slides of 5 s: the video is 10 s long (the last slide does not transition on).
        for (int i = 0; i < 3; i++) {
            SlideManager.getInstance().add(new Slide("/p" + i + ".png", 5));
        }
    }

    @Test
    public void tracksAreCutIntoSegmentsThatFillTheVideo() {
        TrackPlaylist playlist = TrackPlaylist.getInstance();
        playlist.addTrack(new Music("a", "/a.mp3", 0, 3000));
        playlist.addTrack(new Music("b", "/b.mp3", 1000, 5000));
        playlist.addTrack(new Music("c", "/c.mp3", 0, 6000));

        // Segments follow the order in which tracks were added. Each one runs from its track's
        // start time to its end, and the last is fitted to whatever remains of the video.
        List<AudioWriterThread.AudioSegment> clips = playlist.getPlaybackClips();

        assertEquals(3, clips.size());
        assertEquals(3000, clips.get(0).duration);
        assertEquals(1000, clips.get(1).start);
        // 5000 minus the 1000 ms start.
        assertEquals(4000, clips.get(1).duration);
        assertEquals("/c.mp3", clips.get(2).path);
        // Track c is 6000 ms long, but only 10000 - 3000 - 4000 = 3000 ms remain.
        assertEquals(3000, clips.get(2).duration);
        // The sum of the two segments before it: 3000 + 4000.
        assertEquals(7000, playlist.getStartOffset(2));
        assertEquals(2, playlist.getTrack(2).order);
    }

    @Test
    public void aSingleTrackOrAShortLastTrackCoversTheWholeVideo() {
        TrackPlaylist playlist = TrackPlaylist.getInstance();
        playlist.addTrack(new Music("a", "/a.mp3", 0, 3000));
        // A lone 3000 ms track is given the whole 10000 ms.
        assertEquals(10000, playlist.getPlaybackClips().get(0).duration);

        playlist.addTrack(new Music("b", "/b.mp3", 0, 4000));
        List<AudioWriterThread.AudioSegment> clips = playlist.getPlaybackClips();
        // The 4000 ms track is now the last, so it gets 10000 - 3000 = 7000 ms.
        assertEquals(7000, clips.get(1).duration);
    }
}
