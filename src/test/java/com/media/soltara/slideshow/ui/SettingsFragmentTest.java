/*
 * Robolectric tests for the settings screen, each reached by starting the main activity, tapping
 * the settings button and checking that SettingsFragment is on top. A setting is changed by
 * tapping its row, choosing a label in the list dialog that opens and pressing OK. The test then
 * reads the stored value from PreferenceStore and the text shown on the row. Locked choices close
 * the dialog and put PremiumFragment on top without storing anything. The database singleton is
 * reset after each test.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.MainActivityTest.context;
import static com.media.soltara.slideshow.ui.MainActivityTest.idle;
import static com.media.soltara.slideshow.ui.MainActivityTest.startToHome;
import static com.media.soltara.slideshow.ui.MainActivityTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.media.SlideshowDatabase;

/** Each setting is chosen and stored; a locked choice leads to the premium screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Set by openSettings; every helper below reads views from it, so openSettings must run first.
     */
    private MainActivity activity;

    private void openSettings() {
        activity = startToHome();
        activity.findViewById(R.id.btn_setting).performClick();
        idle(0);
        assertTrue(top(activity) instanceof SettingsFragment);
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a setting row, then the choice with the given label in the list that opens. */
    private AlertDialog pick(int rowId, String label) {
        activity.findViewById(rowId).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rv_items);
        // Each position is scrolled to and the looper idled so its row is bound, since a position
        // not yet laid out gives no view holder. The dialog is returned without confirming, so the
        // caller chooses OK or cancel, or for a locked choice checks that it already closed. A
        // label found in no row fails the test.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(0);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (label.equals(((TextView) row.itemView.findViewById(R.id.text_label)).getText().toString())) {
                row.itemView.performClick();
                idle(0);
                return dialog;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @After
    public void tearDown() {
        // SlideshowDatabase is reached through a shared instance; resetting it keeps one test's
        // data out of the next.
        SlideshowDatabase.resetInstance();
    }

    @Test
    public void encoderChoiceIsStoredAndResetsTheBitrate() {
        // A bitrate of 50 is stored first so the test can see that choosing x264 replaces it:
        // after OK the encoder type is 1, the bitrate is 30 and its row reads 3 Mbps.
        PreferenceStore.setVideoBitrate(context(), 50);
        openSettings();
        activity.findViewById(R.id.video_encoder).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.encoder_x264).performClick();
        ok(dialog);

        assertEquals(1, PreferenceStore.getVideoEncoderType(activity));
        assertEquals(30, PreferenceStore.getVideoBitrate(activity));
        assertEquals("x264", shown(R.id.text_video_encoder));
        assertEquals("3 Mbps", shown(R.id.text_video_bitrate));
    }

    @Test
    public void videoBitrateIsChosenAndStored() {
        openSettings();
        ok(pick(R.id.video_bitrate, "50 Mbps"));
        assertEquals(50, PreferenceStore.getVideoBitrate(activity));
        assertEquals("50 Mbps", shown(R.id.text_video_bitrate));
    }

    @Test
    public void lockedBitrateOpensPremiumAndIsNotStored() {
        openSettings();
        // 150 Mbps is locked: tapping it closes the dialog at once and opens the premium screen,
        // and the stored bitrate stays 30.
        AlertDialog dialog = pick(R.id.video_bitrate, "150 Mbps");
        assertFalse(dialog.isShowing());
        assertTrue(top(activity) instanceof PremiumFragment);
        assertEquals(30, PreferenceStore.getVideoBitrate(activity));
    }

    @Test
    public void frameRateIsChosenAndStoredButHighRatesAreLocked() {
        openSettings();
        ok(pick(R.id.video_frame_rate, "60 FPS"));
        assertEquals(60, PreferenceStore.getVideoFrameRate(activity));
        assertEquals("60 FPS", shown(R.id.text_video_frame_rate));

        // No OK is pressed here; the locked 90 FPS choice alone pushes PremiumFragment, and the
        // earlier 60 is kept.
        pick(R.id.video_frame_rate, "90 FPS");
        assertTrue(top(activity) instanceof PremiumFragment);
        assertEquals(60, PreferenceStore.getVideoFrameRate(activity));
    }

    @Test
    public void transitionDurationIsChosenAndStoredButLongOnesAreLocked() {
        openSettings();
        ok(pick(R.id.transition_duration, "5s"));
        assertEquals(5, PreferenceStore.getTransitionDuration(activity));
        assertEquals("5s", shown(R.id.text_transition_duration));

        // The same rule holds for durations: 15s is locked, so 5 stays stored.
        pick(R.id.transition_duration, "15s");
        assertTrue(top(activity) instanceof PremiumFragment);
        assertEquals(5, PreferenceStore.getTransitionDuration(activity));
    }

    @Test
    public void audioBitrateIsChosenAndStored() {
        PreferenceStore.setAudioBitrate(context(), 64);
        openSettings();
        assertEquals("256 kbps", shown(R.id.text_audio_bitrate));
        // The output path row shows the folder MediaUtils reports.
        assertEquals(MediaUtils.getSlideshowFolderPath(), shown(R.id.text_output_path));
        ok(pick(R.id.audio_bitrate, "128 kbps"));
        assertEquals(128, PreferenceStore.getAudioBitrate(activity));
        assertEquals("128 kbps", shown(R.id.text_audio_bitrate));
    }

    @Test
    public void presetIsChosenAndStored() {
        openSettings();
        AlertDialog dialog = pick(R.id.video_preset, "medium");
        // Cancel leaves the row at fast and writes nothing; getting the fallback none back shows
        // no preset was stored.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("fast", shown(R.id.text_video_preset));
        assertEquals("none", PreferenceStore.getVideoPreset(activity, "none"));

        ok(pick(R.id.video_preset, "medium"));
        assertEquals("medium", PreferenceStore.getVideoPreset(activity, "none"));
        assertEquals("medium", shown(R.id.text_video_preset));
    }

    @Test
    public void feedbackLeadsToTheStorePage() {
        openSettings();
        activity.findViewById(R.id.feedback).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enjoying the app? Your feedback helps us improve. Please rate us.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the rating dialog opens the app's own store page, built from its package
        // name.
        ok(dialog);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void shareSendsTheAppName() {
        openSettings();
        activity.findViewById(R.id.share_app).performClick();
        // Share goes through a chooser wrapping an ACTION_SEND intent whose text begins with the
        // app name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Slideshow Maker "));
    }
}
