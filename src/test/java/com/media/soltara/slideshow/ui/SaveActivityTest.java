/*
 * Drives the slideshow export end to end: each test opens SaveActivity, hands the service start it
 * makes to a real ExportSlideshowService through deliver, then pumps the main looper until the
 * outcome shows. Setup clears the shared slide, playlist and database singletons and fills
 * SlideManager with three generated PNG slides, so every test starts from the same state. tearDown
 * destroys the service and closes and resets the database. The checks cover the written file, its
 * database listing, the service stopping itself, the dialogs shown and which activity starts next.
 */
package com.media.soltara.slideshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.TransitionRegistry;
import com.media.soltara.slideshow.service.ExportSlideshowService;
import com.media.soltara.slideshow.service.StopReceiver;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.mivitro.core.SlideManager;
import com.mivitro.core.Slide;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.media.Music;
import app.media.SlideshowDatabase;
import app.media.VideoItem;

/** The slideshow export: the save screen with ExportSlideshowService, driven as the system would. */
@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    /**
     * All files, preferences and started-service records used by these tests live under this
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created by the first deliver and reused afterwards, so a later stop intent reaches the same
     * running service; it stays null when a test never delivers, which tearDown allows for.
     */
    private ServiceController<ExportSlideshowService> service;

    @Before
    public void threePhotos() throws IOException {
        // Reset first, so videos stored by an earlier test cannot make listed return true.
        SlideshowDatabase.resetInstance();
        SlideManager.getInstance().clear();
        TrackPlaylist.getInstance().clear();
        // Must run before getTransition(0) below.
        TransitionRegistry.loadTransitions();
        for (int i = 0; i < 3; i++) {
            // Builds three slides, p0 to p2, each with duration argument 2 and the first
            // transition.
            SlideManager.getInstance().add(new Slide(photo("p" + i), 2, TransitionRegistry.getTransition(0)));
        }
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        // Close before reset so the open handle does not carry into the next test.
        SlideshowDatabase.getInstance(app).close();
        SlideshowDatabase.resetInstance();
    }

    private String photo(String name) throws IOException {
        File file = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64 by 48 bitmap saved as PNG; only a decodable image is needed, not its
            // content.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper, so callbacks posted from the export
        // threads reach the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1500 times, 20 ms apart, about 30 seconds, idling the main looper each round
        // because results are posted back to it; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The extras PreviewActivity's Save gives. */
    private Intent saveIntent() {
        return new Intent(app, SaveActivity.class).putExtra("draft_id", 0).putExtra("video_ratio", 2)
                .putExtra("video_resolution", 480).putExtra("has_watermark", true).putExtra("preview_video_width", 480);
    }

    private SaveActivity open(Intent intent) {
        // setup runs the activity through create, start and resume, and idle then flushes what
        // those steps posted.
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the intent the app last started a service with to the export service. */
    private Intent deliver() {
        // Each call consumes one recorded start, so a test calls deliver once per service start
        // the app makes.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            // Only the first delivery creates the service; later ones go through startCommand on
            // the same instance.
            service = Robolectric.buildService(ExportSlideshowService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        return intent;
    }

    private boolean showsPlayer(SaveActivity activity) {
        // A VideoPlayerFragment in main_layout means the export finished; the tests use it as the
        // success signal.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof VideoPlayerFragment;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean listed(String path) {
        // A stored video whose path matches exactly means the export was recorded.
        for (VideoItem video : SlideshowDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllVideos()) {
            if (video.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void slideshowOfThreePhotosWithMusicExportsFromPreviewToAStoredListedVideo() throws Exception {
        // The song file is never written: the extractor shadow is given one stereo AAC track at
        // 44100 Hz with 4096 bytes of sample data for that path.
        String song = new File(app.getCacheDir(), "song.m4a").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[4096]);
        TrackPlaylist.getInstance().addTrack(new Music("Song", song, 0, 10000));
        // Starts from PreviewActivity so its Save button builds the SaveActivity intent, which the
        // shadow hands to open.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        idle();
        preview.findViewById(R.id.btn_save).performClick();
        SaveActivity activity = open(shadowOf(preview).getNextStartedActivity());

        // The output path is taken from the service intent, where the activity put it.
        String path = deliver().getStringExtra("video_path");
        // Checked right after delivery, while the export is still under way.
        assertTrue(MediaUtils.isExportServiceRunning(app));
        waitFor(() -> showsPlayer(activity));

        assertTrue(new File(path).length() > 0);
        assertTrue(listed(path));
        // With no encoder preference set, the file name gets the _hw suffix.
        assertTrue(path.endsWith("_hw.mp4"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // One successful export raises the done count to 1.
        assertEquals(1, PreferenceStore.getExportDoneCount(app));
    }

    @Test
    public void theX264EncoderWritesTheVideoToo() throws Exception {
        // Set before the screen opens, so this export uses encoder type 1 and the matching file
        // name suffix.
        PreferenceStore.setVideoEncoderType(app, 1);
        SaveActivity activity = open(saveIntent());
        String path = deliver().getStringExtra("video_path");
        waitFor(() -> showsPlayer(activity));
        assertTrue(path.endsWith("_x264.mp4"));
        assertTrue(new File(path).length() > 0);
        assertTrue(listed(path));
    }

    @Test
    public void reopenedDuringTheExportTheScreenRejoinsIt() throws Exception {
        open(saveIntent());
        String path = deliver().getStringExtra("video_path");
        // A second screen with no extras must not start another export, as the next line checks,
        // but attach to the running one and show the player when it ends.
        SaveActivity second = open(new Intent(app, SaveActivity.class));
        assertEquals(null, shadowOf(app).getNextStartedService());
        waitFor(() -> showsPlayer(second));
        assertTrue(new File(path).exists());
    }

    @Test
    public void stopFromTheScreenEndsTheServiceAndLeavesNoVideo() throws Exception {
        SaveActivity activity = open(saveIntent());
        String path = deliver().getStringExtra("video_path");
        // Stop asks for confirmation first; its positive button confirms.
        activity.findViewById(R.id.btn_stop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming starts the service again with the stop action, which deliver passes on.
        assertEquals(ExportSlideshowService.actionStopEncode, deliver().getAction());
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        assertTrue(activity.isFinishing());
        assertEquals(PreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Waits briefly before checking that the partial video is gone and was never listed.
        Thread.sleep(200);
        assertFalse(new File(path).exists());
        assertFalse(listed(path));
    }

    @Test
    public void stopFromTheNotificationEndsTheServiceAndTellsTheScreen() throws Exception {
        SaveActivity activity = open(saveIntent());
        String path = deliver().getStringExtra("video_path");
        // The first action of the foreground notification carries the stop intent; its saved
        // intent is given straight to StopReceiver, and deliver then passes the resulting service
        // start on.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        new StopReceiver().onReceive(app, shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        deliver();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        // The screen reports the stop in a dialog; confirming it returns to PreviewActivity.
        AlertDialog stopped = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_stopped_video), message(stopped));
        stopped.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(path).exists());
    }

    @Test
    public void aFailedExportReachesTheScreen() throws Exception {
        // The video frame to blend in cannot be read.
        SaveActivity activity = open(saveIntent().putExtra("video_blend_path", "/missing/frame.mp4"));
        String path = deliver().getStringExtra("video_path");
        // The dialog must exist and be showing, not only have been created.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // A failed export shows the same message as a stop, with no player and no output file.
        assertEquals(app.getString(R.string.msg_stopped_video), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertFalse(showsPlayer(activity));
        assertFalse(new File(path).exists());
        // The service still stops itself after the failure.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aVideoThatCannotReachItsFolderIsAFailedExport() throws Exception {
        // A plain file used as the parent of the output folder means Movies can never be created
        // there.
        File plain = new File(app.getCacheDir(), "plain");
        plain.createNewFile();
        PreferenceStore.setOutputPath(app, new File(plain, "Movies").getPath());
        SaveActivity activity = open(saveIntent());
        String path = deliver().getStringExtra("video_path");
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // Flushes the failure dialog posted once the service has stopped.
        idle();
        assertFalse(listed(path));
        assertFalse(showsPlayer(activity));
        assertEquals(app.getString(R.string.msg_stopped_video), message((AlertDialog) ShadowDialog.getLatestDialog()));
    }
}
