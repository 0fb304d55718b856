/*
 * Each test opens SaveVideoActivity, takes the service intent that it started from the shadow
 * application, and hands that intent to a Robolectric-built ExportVideoService. The export runs on
 * its own threads, so waitFor keeps running the main looper until a screen or service state
 * appears. Media input is faked per path: the extractor, metadata retriever and player shadows
 * know only the clip, so reading any other path fails. The database and playlist singletons are
 * reset around every test.
 */
package com.media.soltara.slideshow.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.service.ExportVideoService;
import com.media.soltara.slideshow.ui.VideoPlayerFragment;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.media.Music;
import app.media.SlideshowDatabase;
import app.media.VideoItem;

/** The edited-video export: the save screen with ExportVideoService, driven as the system would. */
@RunWith(RobolectricTestRunner.class)
public class SaveVideoActivityTest {
    /**
     * The test application. Files, preferences, started services and notifications all go through
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first deliver and kept after that, so a second intent reaches the same running
     * service. tearDown destroys it.
     */
    private ServiceController<ExportVideoService> service;
    private String videoPath;

    /** Bytes of the clip's tracks; the host's extractor cuts the video into 512-byte frames. */
    private static final int VIDEO_BYTES = 64 * 1024;
    /**
     * Bytes in the sound track. Together with VIDEO_BYTES it sets the lower bound on the size of a
     * hardware-encoded file.
     */
    private static final int SOUND_BYTES = 1024;

    /** A 640x360 clip of 2 s with a sound track. */
    @Before
    public void clip() throws IOException {
        // The database and playlist are singletons, which would otherwise carry videos and tracks
        // over from an earlier test.
        SlideshowDatabase.resetInstance();
        TrackPlaylist.getInstance().clear();
        videoPath = file("clip.mp4");
        // Shadow registrations are keyed by path. Only this file gets tracks, metadata and a
        // duration; broken.mp4 in aFailedExportReachesTheScreen gets none.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(videoPath),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), new byte[VIDEO_BYTES]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(videoPath),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[SOUND_BYTES]);
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoPath), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        // The service is destroyed first. The database it wrote to is then closed, and the
        // singleton is dropped so the next getInstance opens a new one.
        if (service != null) {
            service.destroy();
        }
        SlideshowDatabase.getInstance(app).close();
        SlideshowDatabase.resetInstance();
    }

    private String file(String name) throws IOException {
        // Writes a small fixed header so the file exists and is not empty. What reading it yields
        // is decided by the shadow registrations for its path.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return file.getPath();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds of 20 ms, about 30 s of real time. Each round runs the main looper, so
        // results the export posts from its threads reach the screen.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more after the loop, so a timeout fails the test while the condition is
        // still false.
        assertTrue(condition.getAsBoolean());
    }

    /** The extras VideoEditorActivity's Save gives. */
    private Intent saveIntent(String path) {
        // video_resolution holds width, height, rotation and duration in ms, matching the array
        // VideoEditorActivityTest expects from the editor's Save.
        return new Intent(app, SaveVideoActivity.class).putExtra("video_path", path)
                .putExtra("preview_video_width", 320).putExtra("video_resolution", new int[]{640, 360, 0, 2000})
                .putExtra("video_scale", 16 / 9f).putExtra("video_blur_effect_id", 2)
                .putExtra("video_shader_filter_pos", 1).putExtra("remove_watermark", false);
    }

    /** Hands the intent the app last started a service with to the export service. */
    private Intent deliver() {
        // Each call takes one intent off the shadow's record, so a second call returns the next
        // startService intent.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            // Built from the first intent only. Later intents go to the same instance through
            // withIntent.
            service = Robolectric.buildService(ExportVideoService.class, intent).create();
        }
        // Flags 0 and start id 1 are passed straight to onStartCommand.
        service.withIntent(intent).startCommand(0, 1);
        return intent;
    }

    private static boolean showsPlayer(SaveVideoActivity activity) {
        // A finished export puts a VideoPlayerFragment in main_layout; the failure tests check
        // that it is absent.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof VideoPlayerFragment;
    }

    private static boolean listed(String path) {
        // A linear scan of every stored video, comparing paths exactly.
        for (VideoItem video : SlideshowDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllVideos()) {
            if (video.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the path a user takes: the editor with a chosen song, Save and its confirmation, the
     * save screen, then the service, until the finished video plays.
     */
    @Test
    public void editedVideoWithMusicExportsFromTheEditorToAStoredListedVideo() throws Exception {
        String song = file("song.m4a");
        // Registered as 30 s long so the editor's music player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(30000, 0));
        Intent open = new Intent(app, VideoEditorActivity.class).putExtra("video_path", videoPath);
        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, open).setup().get();
        // Selects the song from 0 to 10000 ms, the way the music picker hands over its choice.
        editor.onMusicSelected(new app.media.MusicItem(1, "Song", song, 30000), 0, 10000);
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation starts SaveVideoActivity. The intent it started carries the editor's
        // extras into the next screen.
        idle();
        SaveVideoActivity activity = Robolectric.buildActivity(SaveVideoActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();

        // The activity names the output file in the service intent, so the test knows where to
        // look before the export has run.
        String path = deliver().getStringExtra("video_output_path");
        waitFor(() -> showsPlayer(activity));

        // With no encoder preference stored, the output ends in _x264.mp4. The next test sets type
        // 0 and gets _hw.mp4 instead.
        assertTrue(path.endsWith("_x264.mp4"));
        assertTrue(new File(path).length() > 0);
        assertTrue(listed(path));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The working copy in the cache folder is gone once the export is done.
        assertFalse(new File(MediaUtils.getCacheFolderPath(), "draft_video.mp4").exists());
    }

    @Test
    public void theHardwareEncoderWritesTheVideoWithItsOwnSound() throws Exception {
        // Type 0 selects the hardware encoder path.
        PreferenceStore.setLegacyVideoEncoderType(app, 0);
        SaveVideoActivity activity = Robolectric.buildActivity(SaveVideoActivity.class, saveIntent(videoPath)).setup().get();
        String path = deliver().getStringExtra("video_output_path");
        waitFor(() -> showsPlayer(activity));
        assertTrue(path.endsWith("_hw.mp4"));
        // both tracks' samples: a piece of each frame and the copied sound
        assertTrue(new File(path).length() >= SOUND_BYTES + VIDEO_BYTES / 512 * 512);
        assertTrue(listed(path));
    }

    @Test
    public void stopFromTheScreenEndsTheServiceAndLeavesNoVideo() throws Exception {
        SaveVideoActivity activity = Robolectric.buildActivity(SaveVideoActivity.class, saveIntent(videoPath)).setup().get();
        activity.findViewById(R.id.btn_stop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The screen closes at once, before the service has seen either intent.
        assertTrue(activity.isFinishing());
        // the stop arrives as the service starts encoding
        String path = deliver().getStringExtra("video_output_path");
        // The second intent the screen sent is the stop action, and it reaches the same service
        // instance.
        assertEquals(ExportVideoService.actionStopEncode, deliver().getAction());
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // A stopped export leaves no output file behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(MediaUtils.getCacheFolderPath(), "draft_video.mp4").exists());
    }

    @Test
    public void finishedWhileHiddenItsNotificationOpensTheVideo() throws Exception {
        ActivityController<SaveVideoActivity> controller = Robolectric.buildActivity(SaveVideoActivity.class,
                saveIntent(videoPath)).setup();
        String path = deliver().getStringExtra("video_output_path");
        // The screen is stopped before the export ends, so the result has to be found through the
        // notification.
        controller.pause().stop();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(manager).getNotification(123);
        // The PendingIntent's saved intent is the one a tap would start.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        SaveVideoActivity opened = Robolectric.buildActivity(SaveVideoActivity.class, tap).setup().get();
        // Opened from the notification, the screen shows the finished video straight away.
        assertTrue(showsPlayer(opened));
        assertEquals(path, tap.getStringExtra("open_video"));
        // Opening the finished video starts no new export.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFailedExportReachesTheScreen() throws Exception {
        SaveVideoActivity activity = Robolectric.buildActivity(SaveVideoActivity.class,
                saveIntent(file("broken.mp4"))).setup().get();
        String path = deliver().getStringExtra("video_output_path");
        // The error dialog appears once the service's failure has been posted back to the main
        // thread.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_stopped_video), message.getText().toString());
        assertFalse(showsPlayer(activity));
        // The failed export leaves no output file behind.
        assertFalse(new File(path).exists());
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aVideoThatCannotReachItsFolderIsAFailedExport() throws Exception {
        // A plain file, so no folder can ever be created beneath it.
        File plain = new File(app.getCacheDir(), "plain");
        plain.createNewFile();
        // The output folder now lies under a file. The export must treat this unreachable
        // destination as a failure, even though the clip itself reads fine.
        PreferenceStore.setOutputPath(app, new File(plain, "Movies").getPath());
        SaveVideoActivity activity = Robolectric.buildActivity(SaveVideoActivity.class, saveIntent(videoPath)).setup().get();
        String path = deliver().getStringExtra("video_output_path");
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        idle();
        assertFalse(listed(path));
        assertFalse(showsPlayer(activity));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_stopped_video), message.getText().toString());
    }
}
