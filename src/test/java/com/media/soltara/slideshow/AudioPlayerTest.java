/*
 * Drives AudioPlayer against Robolectric's MediaPlayer shadow. The shadow plays only files
 * registered with addMediaInfo and moves playback forward on the fake main-looper clock. One test
 * takes a track through load, seek, completion, reload and release; the other loads a path that
 * was never registered.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.media.Music;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void playsATrackFromItsStartTimeAndReportsTheEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File song = new File(context.getFilesDir(), "song.mp3");
        // The file must exist on disk, but its content is never read. The shadow takes the
        // duration from the info registered next: 8000 ms with no preparation delay.
        song.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the first one can still be checked after the
        // reload.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));

        AudioPlayer player = new AudioPlayer(context);
        player.loadTrack(new Music("song", song.getPath(), 2000, 6000));
        // Lets preparation and the seek to the track's start run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8000, player.getDuration());
        // The duration covers the whole file, but the position starts at the track's 2000 ms start
        // time.
        assertEquals(2000, player.getCurrentPosition());

        player.play();
        player.seekBy(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // 2000 ms plus the 1000 ms seek.
        assertEquals(3000, player.getCurrentPosition());
        assertFalse(player.isCompleted());
        // Six seconds from 3000 ms passes both the 6000 ms end given to Music and the 8000 ms end
        // of the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(player.isCompleted());
        // the video editor loads the ended track again to loop it
        player.loadTrack(new Music("song", song.getPath(), 2000, 6000));
        // END is the state after release, so reloading drops the old player instead of reusing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        player.release();
        // With no player left, the position reads -1.
        assertEquals(-1, player.getCurrentPosition());
    }

    @Test
    public void aMissingFileShowsAMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing is registered for this path, so loading fails and a toast reports it.
        new AudioPlayer(context).loadTrack(new Music("gone", "/no/such.mp3", 0, 1000));
        assertEquals(context.getString(R.string.msg_cannot_play_music), ShadowToast.getTextOfLatestToast());
    }
}
