/*
 * Robolectric tests of the music picker, opened in a bare host activity through
 * PickerScreens.open. Each test first puts media-store rows, files and player or retriever
 * metadata in place, then switches a ViewPager tab, taps rows, buttons or toolbar items, and
 * checks the views, toasts, files on disk and the values the host's listener received. In these
 * tests, tab 1 is the built-in library that downloads tracks and tab 2 lists the device's music
 * rows. Network state is switched through the online_check_address property, and DownloadManager
 * requests are ended by hand with PickerScreens.finishDownload.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.PickerScreens.clickRow;
import static com.media.soltara.slideshow.ui.PickerScreens.idle;
import static com.media.soltara.slideshow.ui.PickerScreens.offline;
import static com.media.soltara.slideshow.ui.PickerScreens.online;
import static com.media.soltara.slideshow.ui.PickerScreens.open;
import static com.media.soltara.slideshow.ui.PickerScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.RecentMusicStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;

import app.media.MusicItem;

@RunWith(RobolectricTestRunner.class)
public class MusicSelectFragmentTest {

    /**
     * Records the arguments of the last onMusicSelected call. The fields stay null and 0 until the
     * picker calls back, which is what assertNull(host.music) relies on.
     */
    public static class Host extends PickerScreens.Host implements MusicSelectFragment.OnMusicSelectedListener {
        MusicItem music;
        long start;
        long end;

        @Override
        public void onMusicSelected(MusicItem musicItem, long startPosition, long endPosition) {
            music = musicItem;
            start = startPosition;
            end = endPosition;
        }
    }

    /** A playable file of 60 s: its media info for the player and its length for the retriever. */
    private static String song(File file) throws Exception {
        // The file is written through FakeMediaStore. The 60000 ms length is then registered
        // twice, because the player shadow and the retriever shadow each answer only for data
        // sources and keys added to them.
        String path = FakeMediaStore.file(file, new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        return path;
    }

    /**
     * Finds the picker in main_layout and moves the pager to the tab. It idles so the page
     * fragment gets created, then looks the page up by the tag the pager adapter gives it,
     * "android:switcher:<pager id>:<position>", and returns that page's rv_musics list.
     */
    private static RecyclerView page(Host host, int tab) {
        MusicSelectFragment f = (MusicSelectFragment) host.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        ((ViewPager) host.findViewById(R.id.view_pager)).setCurrentItem(tab);
        idle();
        return f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab)
                .requireView().findViewById(R.id.rv_musics);
    }

    @Before
    public void setUp() {
        // Runs before every test, ahead of the rows and files that each test adds to
        // FakeMediaStore.
        FakeMediaStore.install();
    }

    @Test
    public void choosesMyMusicWithATrimRange() throws Exception {
        // The same path is used for the row's _data column below, so a tap on the row plays a file
        // that song() has given a 60 s length.
        String path = song(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"));
        // The columns the device-music list reads. Row id is 7, and duration is 60000 ms, matching
        // the registered media info.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "title", "_display_name", "artist", "_data", "album_id", "duration"});
        rows.addRow(new Object[]{7, "song", "song.mp3", "me", path, 1, 60000});
        FakeMediaStore.ROWS.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows);
        Host host = open(Host.class, MusicSelectFragment.newInstance());

        // Tab 2 is the device-music page. Tapping its first row loads the track into the playing
        // panel.
        clickRow(page(host, 2), 0);
        assertEquals(View.VISIBLE, host.findViewById(R.id.layout_music_playing).getVisibility());
        assertEquals("song", ((TextView) host.findViewById(R.id.music_title)).getText().toString());
        // 60000 ms is formatted as mm:ss, giving 01:00.
        assertEquals("01:00", ((TextView) host.findViewById(R.id.end_time)).getText().toString());

        // Drag the start thumb to a quarter of the bar, then move the end 2 s earlier.
        View bar = host.findViewById(R.id.ranger_seek_bar);
        // The test takes the thumb radius as a third of the bar height. The track runs from one
        // thumb radius to width minus one radius, so x1 is a quarter of the way along. With a
        // 60000 ms song, the start becomes 0.25 × 60000 = 15000 ms, shown as 00:15.
        float thumb = bar.getHeight() / 3f;
        float x0 = thumb;
        float x1 = thumb + 0.25f * (bar.getWidth() - 2 * thumb);
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN at x0 lands on the start thumb, which sits at value 0. The move and the up
        // then carry it to x1.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, thumb, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, thumb, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, thumb, 0));
        // Each click moves the end 1 s earlier, so the end goes from 60000 to 59000 and then to
        // 58000 ms.
        host.findViewById(R.id.btn_plus_end).performClick();
        host.findViewById(R.id.btn_plus_end).performClick();
        assertEquals("00:15", ((TextView) host.findViewById(R.id.start_time)).getText().toString());
        // The shown length is end minus start: 58000 − 15000 = 43000 ms, which reads 00:43.
        assertEquals("00:43", ((TextView) host.findViewById(R.id.text_duration)).getText().toString());

        // Selecting hands the path and the trim range to the host's listener. The checks below
        // show that it also pops the picker off the back stack and puts the path first in
        // RecentMusicStore.
        host.findViewById(R.id.btn_select_music).performClick();
        // Lets the back-stack pop finish before the container is checked.
        idle();
        assertEquals(path, host.music.path);
        assertEquals(15000, host.start);
        assertEquals(58000, host.end);
        assertNull(host.getSupportFragmentManager().findFragmentById(R.id.main_layout));
        assertEquals(path, RecentMusicStore.loadRecent(host).get(0).path);
    }

    /** Menu "Choose file", and the file chooser answers with the given uri. */
    private static void chooseFile(Host host, String uri) {
        ((Toolbar) host.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_choose_file, 0);
        // The menu action starts a chooser for a result. receiveResult then answers that same
        // request with RESULT_OK and the uri as the intent data, and the idle lets the picker load
        // it.
        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        idle();
    }

    @Test
    public void aChosenFileIsPlayedAndAnUnplayableOneIsRefused() throws Exception {
        // broken.mp3 gets a file but no player media info, unlike song(), so loading it ends in
        // msg_cannot_play_music.
        FakeMediaStore.file("Music/broken.mp3", new byte[]{1});
        String path = song(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"));
        // A title key, so the track chosen by uri is labelled with this metadata title.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song title");
        // Only _data is needed here: querying the media uri with id 7 turns it into the path of
        // the playable song.
        MatrixCursor rows = new MatrixCursor(new String[]{"_data"});
        rows.addRow(new Object[]{path});
        FakeMediaStore.ROWS.put(Uri.parse("content://media/external/audio/media/7"), rows);
        Host host = open(Host.class, MusicSelectFragment.newInstance());

        chooseFile(host, "content://com.android.externalstorage.documents/document/primary:Music/broken.mp3");
        assertEquals(host.getString(R.string.msg_cannot_play_music), ShadowToast.getTextOfLatestToast());
        // With nothing playable loaded, select shows msg_music_error, and the listener is never
        // called.
        host.findViewById(R.id.btn_select_music).performClick();
        assertEquals(host.getString(R.string.msg_music_error), ShadowToast.getTextOfLatestToast());
        assertNull(host.music);

        // The second choice uses a media-store uri that resolves through the row for id 7.
        chooseFile(host, "content://media/external/audio/media/7");
        assertEquals("Song title", ((TextView) host.findViewById(R.id.music_title)).getText().toString());
        assertEquals("01:00", ((TextView) host.findViewById(R.id.end_time)).getText().toString());
    }

    @Test
    public void libraryListsTheBuiltInTracksAndTakesInDownloadedOnes() throws Exception {
        // A playable track named like one of the built-in library tracks, left in the public
        // Downloads folder.
        String downloaded = song(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Natural.mp3"));
        // The place the picker is expected to move it to. Its duration is registered there, so the
        // moved file reads as 01:00.
        String moved = MediaUtils.getMusicFolderPath() + File.separator + "Natural.mp3";
        ShadowMediaMetadataRetriever.addMetadata(moved, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        Host host = open(Host.class, MusicSelectFragment.newInstance());
        // The picker opens on the library tab, index 1.
        assertEquals(1, ((ViewPager) host.findViewById(R.id.view_pager)).getCurrentItem());

        RecyclerView library = page(host, 1);
        // All 25 built-in tracks are listed. The first is not on disk, so its download button
        // shows.
        assertEquals(25, library.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(library, 0).findViewById(R.id.btn_download).getVisibility());
        // Opening the picker moved the downloaded file into the music folder.
        assertFalse(new File(downloaded).exists());
        assertTrue(new File(moved).exists());
        // Row 18 has to be laid out before row() can find its view holder. It is the Natural
        // track, which is already on disk, so it has no download button and shows its length.
        library.scrollToPosition(18);
        View natural = row(library, 18);
        assertEquals(View.GONE, natural.findViewById(R.id.btn_download).getVisibility());
        assertEquals("01:00", ((TextView) natural.findViewById(R.id.text_music_duration)).getText().toString());
    }

    @Test
    public void aLibraryTrackNeedsInternetThenDownloadsAndPlays() throws Exception {
        Host host = open(Host.class, MusicSelectFragment.newInstance());
        RecyclerView library = page(host, 1);
        // Offline before the tap, so the internet check fails and the no-internet sheet is shown
        // under the tag "dialog".
        offline();
        row(library, 0).findViewById(R.id.btn_download).performClick();
        idle();
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NoInternetDialog);

        // online() keeps a port listening while the block runs. try-with-resources closes it, and
        // finally sets offline again, so later tests start without network.
        try (ServerSocket server = online()) {
            row(library, 0).findViewById(R.id.btn_download).performClick();
            idle();
            // While the request is pending, the row swaps its download button for the progress
            // view.
            assertEquals(View.VISIBLE, row(library, 0).findViewById(R.id.progress_download).getVisibility());
            // A failed download offers the track again.
            PickerScreens.finishDownload(host, 0, null);
            assertEquals(View.VISIBLE, row(library, 0).findViewById(R.id.btn_download).getVisibility());
            row(library, 0).findViewById(R.id.btn_download).performClick();
            idle();
        } finally {
            offline();
        }
        // The retry's destination in the music folder. Player and retriever data are registered
        // before the download finishes, so the row can read its length right after the broadcast.
        String path = MediaUtils.getMusicFolderPath() + File.separator + "Christmas_happy_home.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // Ends request 1 with success, which writes the file at the request's destination and
        // sends the completion broadcast.
        PickerScreens.finishDownload(host, 1, new byte[]{1});
        assertTrue(new File(path).exists());
        assertEquals("01:00", ((TextView) row(library, 0).findViewById(R.id.text_music_duration)).getText().toString());

        // The downloaded track can now be tapped and selected, and the listener receives its
        // music-folder path.
        clickRow(library, 0);
        host.findViewById(R.id.btn_select_music).performClick();
        idle();
        assertEquals(path, host.music.path);
    }

    @Test
    public void leavingBeforeTheInternetCheckEndsIsNoCrash() {
        Host host = open(Host.class, MusicSelectFragment.newInstance());
        offline();
        // The tap starts the internet check while offline. The picker is then popped before the
        // looper runs the check's result.
        row(page(host, 1), 0).findViewById(R.id.btn_download).performClick();
        host.getSupportFragmentManager().popBackStackImmediate();
        idle();
        // Once the picker is gone, the check finishing adds no no-internet sheet.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
