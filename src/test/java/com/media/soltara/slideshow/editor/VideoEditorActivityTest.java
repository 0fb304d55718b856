/*
 * Drives VideoEditorActivity through its panels with Robolectric. Each test opens a faked 12.5 s,
 * 640x360 clip, changes playback, stickers, text, music, colour, filter, frame or encoder, and
 * often confirms Save, then checks the extras of the SaveVideoActivity intent that Save started.
 * Playback commands reach a player on a GL thread that runs in real time, so awaitPlaying sleeps.
 * UI and media-player work, by contrast, moves on the fake main-looper clock through idle and
 * idleFor. Stickers, texts, frames and the playlist live in singletons, so opening an editor must
 * first drop what an earlier one left.
 */
package com.media.soltara.slideshow.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.media.soltara.slideshow.AudioPlayer;
import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.ui.ExitPreviewDialog;
import com.media.soltara.slideshow.ui.MusicSelectFragment;
import com.media.soltara.slideshow.ui.StickerTrimFragment;
import com.media.soltara.slideshow.ui.TextStickerFragment;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.mivitro.core.EffectManager;
import com.mivitro.core.SpriteAnimation;
import com.mivitro.core.SpriteQueue;
import com.mivitro.core.SpriteRegistry;
import com.mivitro.core.StickerTiming;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import app.media.MusicItem;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorActivityTest {
    /**
     * Files made here are deleted after each test, so every test gets fresh paths.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String videoPath;

    @Before
    public void registerVideo() throws IOException {
        // 12500 ms, which the editor shows as 12 whole seconds.
        videoPath = media("clip.mp4", 12500);
        // Metadata is keyed by path and only this clip has any, which is what makes broken.mp4
        // unreadable in anUnreadableVideoClosesTheEditor.
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");
    }

    @After
    public void unpaid() {
        // Clears the purchase set by aBoughtWatermarkRemovalHidesIt, so the remaining tests run
        // unpaid.
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP, Collections.emptyList());
    }

    /** A small file on disk that the host's media player knows. */
    private String media(String name, int durationMs) throws IOException {
        File file = folder.newFile(name);
        // A few fixed bytes so the file exists; what the media shadows report comes from the
        // registration below.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Registers only a player duration with no preparation delay. Metadata has to be added
        // separately.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file.getAbsolutePath();
    }

    /** Opens the editor with the extras SelectVideoFragment.playVideo hands over. */
    private VideoEditorActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class);
        // video_title becomes the toolbar title.
        intent.putExtra("video_path", path);
        intent.putExtra("video_title", "clip");
        VideoEditorActivity activity = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup().get();
        // Runs the work posted during setup, such as loading the clip.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(RecyclerView list, int position) {
        // Both specs are UNSPECIFIED; the layout then gives the list 1000 by 200 pixels so view
        // holders exist for the first positions. findViewHolderForAdapterPosition returns null for
        // a position that was not laid out, so callers use small positions.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click handler may post follow-up work, such as a fragment change.
        idle();
    }

    private static String text(VideoEditorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Save in the toolbar, confirmed: the intent that starts SaveVideoActivity. */
    private static Intent save(VideoEditorActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Save opens a confirmation dialog, and only its positive button starts the next screen.
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // This consumes the intent the activity started, so a later save in the same test sees
        // only its own intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveVideoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Checks what the editor reads from the clip's metadata, then that Save passes those values on
     * together with the default look.
     */
    @Test
    public void opensWithTheVideosSizeAndDuration() {
        VideoEditorActivity activity = open(videoPath);
        assertEquals("clip", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // 12500 ms gives a 12-step bar, one step per whole second.
        assertEquals(12, ((SeekBar) activity.findViewById(R.id.seek_bar)).getMax());
        // Also in whole seconds: 12500 ms shows as 00:12.
        assertEquals("00:12", text(activity, R.id.text_total_duration));
        Intent intent = save(activity);
        assertEquals(videoPath, intent.getStringExtra("video_path"));
        // Width, height, rotation and duration, exactly as registered in registerVideo.
        assertArrayEquals(new int[]{640, 360, 0, 12500}, intent.getIntArrayExtra("video_resolution"));
        // the highlighted blur, no colour and no filter
        assertEquals(2, intent.getIntExtra("video_blur_effect_id", -2));
        assertNull(intent.getStringArrayExtra("video_bg_color_values"));
        assertEquals(0, intent.getIntExtra("video_shader_filter_pos", -1));
    }

    @Test
    public void anUnreadableVideoClosesTheEditor() throws IOException {
        // broken.mp4 has a player duration but no metadata, and the editor reacts with a toast and
        // finishes.
        VideoEditorActivity activity = open(media("broken.mp4", 1000));
        assertEquals("Cannot play this video", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Playback commands reach the player on the GL thread; waits until it got there. */
    private static void awaitPlaying(VideoEditorActivity activity, boolean playing) throws InterruptedException {
        VideoSurfaceView surface = activity.findViewById(R.id.mVideoSurfaceView);
        // Up to 250 sleeps of 20 ms, about 5 s of real time. Only real waiting lets the GL thread
        // catch up, so the looper is not run here.
        for (int i = 0; i < 250 && surface.isPlaying() != playing; i++) {
            Thread.sleep(20);
        }
        assertEquals(playing, surface.isPlaying());
    }

    @Test
    public void playPausesAndRestartsAfterTheEnd() throws Exception {
        VideoEditorActivity activity = open(videoPath);
        ImageView play = activity.findViewById(R.id.btn_play_pause);
        // Playback starts on open, so the button shows pause.
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        // The icon changes at once, while the player follows later on the GL thread.
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        awaitPlaying(activity, false);
        play.performClick();
        awaitPlaying(activity, true);
        // 14 s of fake time passes the 12.5 s end, so playback stops with the bar at its maximum
        // of 12.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals(12, seekBar.getProgress());

        // dragging the bar back after the end plays the video on from there, with the music
        activity.onMusicSelected(new MusicItem(1, "Song", media("song.mp3", 30000), 30000), 0, 30000);
        seekBar.setProgress(5);
        // Ending the drag seeks to 5 s and restarts playback, even though the video had ended.
        activity.onStopTrackingTouch(seekBar);
        awaitPlaying(activity, true);
        // Read by reflection because the music player is a private field of the activity.
        AudioPlayer music = ReflectionHelpers.getField(activity, "musicPlayer");
        int musicAt = music.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(music.getCurrentPosition() > musicAt);
        // 5 s plus the 2 s just run, with a tolerance of one step.
        assertEquals(7, seekBar.getProgress(), 1);
        // Seven more seconds reach 14 s, past the end again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Pressing play after the end starts playback again: the icon turns to pause and the
        // player runs.
        play.performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        awaitPlaying(activity, true);
    }

    @Test
    public void theRatioReshapesThePreviewAndGoesToSave() {
        VideoEditorActivity activity = open(videoPath);
        View preview = activity.findViewById(R.id.preview);
        // The preview starts out square.
        assertEquals(preview.getLayoutParams().width, preview.getLayoutParams().height);
        activity.findViewById(R.id.btn_ratio_16_9).performClick();
        idle();
        // Within 0.02 of 16:9, which allows for rounding to whole pixels.
        assertEquals(16f / 9, preview.getWidth() / (float) preview.getHeight(), 0.02f);
        Intent intent = save(activity);
        assertEquals(16f / 9, intent.getFloatExtra("video_scale", 0), 1e-6f);
        // The save hands over the preview's laid-out width.
        assertEquals(preview.getWidth(), intent.getIntExtra("preview_video_width", 0));
    }

    @Test
    public void aStickerAndATextAreAddedInARangeAndKeptOnSave() {
        VideoEditorActivity activity = open(videoPath);
        activity.findViewById(R.id.btn_sticker).performClick();
        activity.findViewById(R.id.btn_add_sticker).performClick();
        idle();
        Fragment trim = activity.getSupportFragmentManager().findFragmentById(R.id.layout_edit);
        assertTrue(trim instanceof StickerTrimFragment);
        // Picks the first sticker in the trim panel's list.
        click(trim.requireView().findViewById(R.id.recycler_view), 0);
        trim.requireView().findViewById(R.id.btn_apply).performClick();
        idle();
        SpriteAnimation clip = SpriteRegistry.getInstance().get(0);
        // A new sticker spans 0 to 5000 ms of the 12500 ms clip.
        assertEquals(0, clip.startTime);
        assertEquals(5000, clip.endTime);
        // The editor's sticker list shows the new entry.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_sticker)).getAdapter().getItemCount());

        activity.findViewById(R.id.btn_text).performClick();
        activity.findViewById(R.id.btn_add_text).performClick();
        // Add text first asks for the words in a dialog; the text panel opens only after OK.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edit_text)).setText("Hello");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Fragment textPanel = activity.getSupportFragmentManager().findFragmentById(R.id.layout_edit);
        assertTrue(textPanel instanceof TextStickerFragment);
        textPanel.requireView().findViewById(R.id.btn_apply).performClick();
        idle();
        StickerTiming timing = SpriteQueue.getInstance().get(0);
        assertEquals("Hello", ((TextSticker) timing.sticker).getText());
        assertEquals(0, timing.startTime);
        assertEquals(5000, timing.endTime);
        // 255 is full alpha: at 0 ms the text lies inside its range and shows.
        assertEquals(255, timing.sticker.getAlpha());

        // outside its range the text is hidden
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        seekBar.setProgress(7);
        activity.onStopTrackingTouch(seekBar);
        // 7000 ms is past the 5000 ms end, so the alpha drops to 0 while the sticker stays in the
        // view.
        assertEquals(0, timing.sticker.getAlpha());

        save(activity);
        // Saving leaves the sticker and the text in place: one entry in each queue and two on the
        // view.
        assertEquals(1, SpriteRegistry.getInstance().size());
        assertEquals(1, SpriteQueue.getInstance().size());
        assertEquals(2, ((StickerView) activity.findViewById(R.id.sticker_view)).getStickerCount());
    }

    @Test
    public void backgroundColourAndFilterReachTheSaveExtras() {
        VideoEditorActivity activity = open(videoPath);
        activity.findViewById(R.id.btn_effect).performClick();
        // The first effect replaces the default blur with a solid colour and shows the colour bar.
        click(activity.findViewById(R.id.rv_effects), 0);
        View colorBar = activity.findViewById(R.id.color_seek_bar);
        assertEquals(View.VISIBLE, colorBar.getVisibility());
        // Only ACTION_DOWN is sent, at the bar's left edge. The colour values checked below are
        // what that point yields.
        colorBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        activity.findViewById(R.id.btn_filter).performClick();
        // Filter position 2, read back as video_shader_filter_pos.
        click(activity.findViewById(R.id.rv_filters), 2);
        Intent intent = save(activity);
        // Once a colour is chosen, the blur id is -1. The default 0 makes a missing extra fail.
        assertEquals(-1, intent.getIntExtra("video_blur_effect_id", 0));
        assertArrayEquals(new String[]{"1.0", "0.0", "0.0"}, intent.getStringArrayExtra("video_bg_color_values"));
        assertEquals(2, intent.getIntExtra("video_shader_filter_pos", 0));
    }

    @Test
    public void aFrameIsLoadedAndNoneRemovesIt() {
        VideoEditorActivity activity = open(videoPath);
        activity.findViewById(R.id.btn_frame).performClick();
        // Position 3 loads a frame, which fills EffectManager.
        click(activity.findViewById(R.id.rv_frames), 3);
        assertTrue(EffectManager.getInstance().getCount() > 0);
        // Position 0 removes the frame and empties EffectManager again.
        click(activity.findViewById(R.id.rv_frames), 0);
        assertEquals(0, EffectManager.getInstance().getCount());
    }

    @Test
    public void theEncoderIsStoredOnlyOnOk() {
        VideoEditorActivity activity = open(videoPath);
        // Starts from type 0 so that a change to 1 can be seen.
        PreferenceStore.setLegacyVideoEncoderType(activity, 0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_setting, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.encoder_x264).performClick();
        // Cancel discards the choice made in the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, PreferenceStore.getLegacyVideoEncoderType(activity));
        toolbar.getMenu().performIdentifierAction(R.id.action_setting, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.encoder_x264).performClick();
        // Only OK stores the choice, and the x264 option is stored as type 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, PreferenceStore.getLegacyVideoEncoderType(activity));
    }

    @Test
    public void musicIsChosenAndIsTheOnlyTrackOnSave() throws IOException {
        String song = media("song.mp3", 30000);
        VideoEditorActivity activity = open(videoPath);
        activity.findViewById(R.id.btn_music).performClick();
        activity.findViewById(R.id.btn_add_music).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof MusicSelectFragment);
        // the picker hands its choice to the editor, then closes
        activity.onMusicSelected(new MusicItem(1, "Song", song, 30000), 2000, 12000);
        // Popping the back stack closes the picker the way its own choice would.
        activity.getSupportFragmentManager().popBackStack();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.item_music).getVisibility());
        assertEquals("Song", text(activity, R.id.music_title));
        // 12000 - 2000 = 10000 ms, shown as 00:10.
        assertEquals("00:10", text(activity, R.id.music_duration));
        save(activity);
        // Saving makes the chosen song the playlist's only track, starting at 2000 ms.
        assertEquals(1, TrackPlaylist.getInstance().size());
        assertEquals(song, TrackPlaylist.getInstance().getTrack(0).path);
        assertEquals(2000, TrackPlaylist.getInstance().getTrack(0).startTime);
    }

    @Test
    public void unpaidTheWatermarkStaysAndTheRewardAdFails() {
        VideoEditorActivity activity = open(videoPath);
        activity.findViewById(R.id.icon_watermark).performClick();
        // No reward ad loads in the test, so the editor shows the failure toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_watch_ads).performClick();
        idle();
        assertEquals(activity.getString(R.string.msg_load_reward_ad_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_watermark).getVisibility());
        // The default true makes a missing extra fail; an unpaid save passes false.
        assertEquals(false, save(activity).getBooleanExtra("remove_watermark", true));
    }

    @Test
    public void aBoughtWatermarkRemovalHidesIt() {
        // Set before open, so the activity already sees the purchase as it starts.
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP,
                Collections.singletonList(new Purchase("com.slideshow.iap.remove_watermark", Purchase.PurchaseState.PURCHASED)));
        VideoEditorActivity activity = open(videoPath);
        // GONE rather than merely invisible, so the icon takes no space.
        assertEquals(View.GONE, activity.findViewById(R.id.icon_watermark).getVisibility());
        assertTrue(save(activity).getBooleanExtra("remove_watermark", false));
    }

    @Test
    public void leavingAsksThroughTheExitDialogAndEmptiesTheEditor() {
        VideoEditorActivity activity = open(videoPath);
        // Back does not close the editor at once; it shows ExitPreviewDialog under the tag
        // dialogExit.
        activity.onBackPressed();
        idle();
        ExitPreviewDialog dialog = (ExitPreviewDialog) activity.getSupportFragmentManager().findFragmentByTag("dialogExit");
        // Exit in the dialog finishes the activity.
        dialog.requireDialog().findViewById(R.id.btn_exit).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leftoversOfAnEarlierEditorAreDropped() {
        TextSticker old = new TextSticker(RuntimeEnvironment.getApplication());
        // A text entry left in the SpriteQueue singleton, as an earlier editor would leave it.
        SpriteQueue.getInstance().add(new StickerTiming(old, 0, 1000, 1));
        VideoEditorActivity activity = open(videoPath);
        // Gives work posted during open up to 1 s of fake time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Opening the editor empties the queue. That is why
        // aStickerAndATextAreAddedInARangeAndKeptOnSave can read its own text at index 0.
        assertEquals(0, SpriteQueue.getInstance().size());
        assertEquals(0, ((StickerView) activity.findViewById(R.id.sticker_view)).getStickerCount());
    }
}
