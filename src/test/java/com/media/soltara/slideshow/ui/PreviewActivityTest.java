/*
 * Robolectric tests of the slideshow editor, PreviewActivity, starting from the state the photo
 * picker leaves: three 3 s slides in SlideManager. Tests drive the editor's buttons, the pages in
 * main_layout and the panels in layout_edit_preview. They then check the shared SlideManager,
 * SpriteQueue and TrackPlaylist, the views, the intent that starts SaveActivity, and drafts
 * reopened by draft_id. Work that finishes on other threads is awaited with waitFor, which sleeps
 * and idles the main looper. One test runs a whole export through SaveActivity and
 * ExportSlideshowService.
 */
package com.media.soltara.slideshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.TransitionRegistry;
import com.media.soltara.slideshow.service.ExportSlideshowService;
import com.media.soltara.slideshow.util.MediaUtils;
import com.mivitro.core.SlideManager;
import com.mivitro.core.EffectManager;
import com.mivitro.core.LayoutEntry;
import com.mivitro.core.Slide;
import com.mivitro.core.SpriteQueue;
import com.mivitro.core.StickerTiming;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.xiaopo.flying.sticker.TextSticker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.media.EditorTabsFragment;
import app.media.ListFragment;
import app.media.MusicItem;
import app.media.SlideshowDatabase;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    private Application app;
    private ActivityController<PreviewActivity> controller;

    /** The picker's hand-over: one slide per picked photo, 3 s each, then the editor starts. */
    @Before
    public void pickPhotos() throws IOException {
        // The database and caches are reset first, and transitions are loaded before
        // getTransition(0) is used for the slides.
        app = RuntimeEnvironment.getApplication();
        SlideshowDatabase.resetInstance();
        MediaUtils.cleanupCaches();
        TransitionRegistry.loadTransitions();
        for (int i = 0; i < 3; i++) {
            // Each slide is a freshly written photo with duration 3 and transition 0.
            SlideManager.getInstance().add(new Slide(photo("p" + i).getPath(), 3, TransitionRegistry.getTransition(0)));
        }
    }

    @After
    public void tearDown() {
        // Closed and then reset, so the next test's getInstance opens a new database.
        SlideshowDatabase.getInstance(app).close();
        SlideshowDatabase.resetInstance();
    }

    private File photo(String name) throws IOException {
        // A real 64×48 PNG in the cache folder, so the editor can decode each slide.
        File file = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private PreviewActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is kept for
        // the recreate and stop/resume calls some tests make.
        controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private PreviewActivity openPicked() {
        return open(new Intent(app, PreviewActivity.class).putExtra("has_video_frame", false));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 1500 times with 20 ms sleeps, about 30 s in all. It idles between tries so
        // results posted to the main looper get run, then asserts the condition one last time.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static void clickRow(View root, int listId, int position) {
        clickRow((RecyclerView) root.findViewById(listId), position);
    }

    private static void clickRow(RecyclerView list, int position) {
        // Measures and lays out the list at 2000×300 px, so the requested row has a view holder to
        // tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 300);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static Fragment page(PreviewActivity activity) {
        // The full-screen editor page, such as the transition, swap or music page, lives in
        // main_layout.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private static Fragment panel(PreviewActivity activity) {
        // Tool panels, such as sticker, text and tools, live in layout_edit_preview.
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_edit_preview);
    }

    @Test
    public void opensWithThePickedSlidesAndPlays() throws InterruptedException {
        PreviewActivity activity = openPicked();
        // One thumbnail per slide. The seek bar max is 6000 here, and the duration test shows that
        // adding 4 s to one slide raises it to 10000.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.layout_slides)).getChildCount());
        assertEquals(6000, ((SeekBar) activity.findViewById(R.id.seek_bar)).getMax());

        // No GL thread here: the surface callback is called as the GL thread would.
        activity.renderer.onSurfaceCreated(null, null);
        // The pause icon is set on the main thread once the preview is loaded and playing.
        waitFor(() -> activity.renderer.isPlaying() && shadowOf(((android.widget.ImageView) activity
                .findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId() == R.drawable.ic_pause);

        click(activity.getWindow().getDecorView(), R.id.btn_play_pause);
        // A second tap on play/pause stops playback.
        assertFalse(activity.renderer.isPlaying());
    }

    @Test
    public void transitionAppliedToOneSlideThenToAll() {
        PreviewActivity activity = openPicked();
        // The transition at registry position 2, which is row 2 of rv_effects.
        int second = TransitionRegistry.getTransition(2).index;
        click(activity.getWindow().getDecorView(), R.id.btn_transition);
        View editor = page(activity).requireView();
        // On the first open, the editor edits slide 0, so only slide 0 gets the new transition and
        // slide 1 keeps transition 0.
        clickRow(editor, R.id.rv_effects, 2);
        click(editor, R.id.btn_apply);
        assertEquals(second, SlideManager.getInstance().get(0).options.index);
        assertEquals(TransitionRegistry.getTransition(0).index, SlideManager.getInstance().get(1).options.index);

        ((LinearLayout) activity.findViewById(R.id.layout_slides)).getChildAt(1).performClick();
        click(activity.getWindow().getDecorView(), R.id.btn_transition);
        editor = page(activity).requireView();
        clickRow(editor, R.id.rv_effects, 3);
        // apply_all is pressed before apply, so transition 3 goes to every slide and not only to
        // slide 1.
        click(editor, R.id.apply_all_transition);
        click(editor, R.id.btn_apply);
        for (Slide slide : SlideManager.getInstance().getFrames()) {
            assertEquals(TransitionRegistry.getTransition(3).index, slide.options.index);
        }
        // The GL preview is visible again once the editor page has closed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gl_view).getVisibility());
    }

    @Test
    public void durationChangedForOneSlide() {
        PreviewActivity activity = openPicked();
        click(activity.getWindow().getDecorView(), R.id.btn_transition);
        View editor = page(activity).requireView();
        click(editor, R.id.btn_duration);
        ((SeekBar) editor.findViewById(R.id.seek_bar_duration)).setProgress(4);
        click(editor, R.id.btn_apply);
        // Progress 4 gives the first slide 7 s, and the other slides stay at 3.
        assertEquals(7, SlideManager.getInstance().get(0).duration);
        assertEquals(3, SlideManager.getInstance().get(1).duration);
        assertEquals(10000, ((SeekBar) activity.findViewById(R.id.seek_bar)).getMax());
    }

    @Test
    public void stickerAndTextAddedWithTimeRanges() {
        PreviewActivity activity = openPicked();
        View root = activity.getWindow().getDecorView();
        click(root, R.id.btn_sticker);
        clickRow(panel(activity).requireView(), R.id.rv_sticker, 0);
        View range = panel(activity).requireView();
        // Each start click adds 1 s, so the start goes from 0 to 2000 ms, while the end stays at
        // 6000.
        click(range, R.id.btn_plus_start);
        click(range, R.id.btn_plus_start);
        click(range, R.id.btn_apply);
        StickerTiming sticker = SpriteQueue.getInstance().get(0);
        assertEquals(2000, sticker.startTime);
        assertEquals(6000, sticker.endTime);
        // The timeline strip appears once a timed sticker exists.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_timeline).getVisibility());

        addText(activity, "Hello");
        View textPanel = panel(activity).requireView();
        // One end click here brings the text's end from 6000 to 5000 ms.
        click(textPanel, R.id.btn_plus_end);
        click(textPanel, R.id.btn_apply);
        StickerTiming text = SpriteQueue.getInstance().get(1);
        assertEquals("Hello", ((TextSticker) text.sticker).getText());
        assertEquals(0, text.startTime);
        assertEquals(5000, text.endTime);
        // Both the image sticker and the text sticker are on the sticker view.
        assertEquals(2, activity.stickerView.getStickerCount());
    }

    private static void addText(PreviewActivity activity, String text) {
        click(activity.getWindow().getDecorView(), R.id.btn_text);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        // The positive button adds the text sticker and opens its timing panel, which callers
        // apply next.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void toolPanelSetsTheSlideFilterAndEditsTheSelectedText() {
        PreviewActivity activity = openPicked();
        addText(activity, "Hello");
        click(panel(activity).requireView(), R.id.btn_apply);
        click(activity.getWindow().getDecorView(), R.id.btn_tools);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(EditorTabsFragment.TAB_FILTER).select();
        idle();
        for (Fragment pane : activity.getSupportFragmentManager().getFragments()) {
            if (pane instanceof ListFragment) clickRow((RecyclerView) pane.requireView(), 2);
        }
        assertEquals(2, SlideManager.getInstance().get(0).type);

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(EditorTabsFragment.TAB_TEXT).select();
        idle();
        ((EditText) activity.findViewById(R.id.edit_text_content)).setText("Bye");
        assertEquals("Bye", ((TextSticker) SpriteQueue.getInstance().get(0).sticker).getText());
        ((EditorTabsFragment) panel(activity)).showListTab();
        idle();
        assertFalse(activity.findViewById(R.id.edit_text_content).isShown());

        // Back closes the tool panel before it would leave the editor.
        activity.onBackPressed();
        idle();
        assertFalse(panel(activity).isVisible());
    }

    @Test
    public void afterARotationTheTransitionEditorKeepsItsSlideAndTheExitSheetStillLeaves() {
        PreviewActivity activity = openPicked();
        ((LinearLayout) activity.findViewById(R.id.layout_slides)).getChildAt(1).performClick();
        click(activity.getWindow().getDecorView(), R.id.btn_transition);
        // Recreating destroys and rebuilds the activity. The restored editor must still target
        // slide 1, as the assertion below shows.
        controller.recreate();
        idle();
        View editor = page(controller.get()).requireView();
        clickRow(editor, R.id.rv_effects, 2);
        click(editor, R.id.btn_apply);
        assertEquals(TransitionRegistry.getTransition(2).index, SlideManager.getInstance().get(1).options.index);

        // Back on the main editor opens the exit sheet tagged "exit". The second recreate checks
        // that the restored sheet still finishes the activity.
        controller.get().onBackPressed();
        idle();
        controller.recreate();
        idle();
        ExitPreviewDialog sheet = (ExitPreviewDialog) controller.get().getSupportFragmentManager().findFragmentByTag("exit");
        sheet.requireDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void musicChosenGoesToThePlaylist() throws Exception {
        // The same device-music row and 60 s file as in the picker tests.
        FakeMediaStore.install();
        String path = FakeMediaStore.file("Music/song.mp3", new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "title", "_display_name", "artist", "_data", "album_id", "duration"});
        rows.addRow(new Object[]{7, "song", "song.mp3", "me", path, 1, 60000});
        FakeMediaStore.ROWS.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows);
        // Set here because this activity is not opened through PickerScreens.open, so the music
        // list's loading runs inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreviewActivity activity = openPicked();
        click(activity.getWindow().getDecorView(), R.id.btn_music);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        idle();
        PickerScreens.clickRow(page(activity).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":2").requireView().findViewById(R.id.rv_musics), 0);
        click(activity.getWindow().getDecorView(), R.id.btn_select_music);
        // The selection puts one track in the playlist, with its path and the 60000 ms length, and
        // the title appears on the editor.
        assertEquals(1, TrackPlaylist.getInstance().size());
        assertEquals(path, TrackPlaylist.getInstance().getTrack(0).path);
        assertEquals(60000, TrackPlaylist.getInstance().getTrack(0).duration);
        assertEquals("song", ((TextView) activity.findViewById(R.id.text_music)).getText().toString());
    }

    @Test
    public void slidesSwapped() {
        PreviewActivity activity = openPicked();
        String first = SlideManager.getInstance().get(0).name;
        String second = SlideManager.getInstance().get(1).name;
        click(activity.getWindow().getDecorView(), R.id.btn_swap);
        View swap = page(activity).requireView();
        // Dragging the first thumbnail past the second swaps them. Apply then writes the order
        // back and closes the page.
        PickerScreens.drag(swap.findViewById(R.id.rv_images), 0, 1);
        click(swap, R.id.btn_apply);
        assertEquals(second, SlideManager.getInstance().get(0).name);
        assertEquals(first, SlideManager.getInstance().get(1).name);
        assertNull(page(activity));
    }

    @Test
    public void draftSavedAndReopenedWithTheSameSlidesAndSettings() throws IOException {
        // Opened with a video frame, which the save intent later reports as has_watermark and the
        // blend path.
        PreviewActivity activity = open(new Intent(app, PreviewActivity.class).putExtra("has_video_frame", true));
        // Changes made straight on the shared slides, to see whether the draft keeps them.
        SlideManager.getInstance().get(1).duration = 5;
        SlideManager.getInstance().get(2).type = 2;
        File song = photo("song");
        // The listener is called directly with a 9000 ms item and a trim of 1000–5000 ms.
        activity.onMusicSelected(new MusicItem(1, "Song", song.getPath(), 9000), 1000, 5000);
        activity.addImageSticker("sticker/4/1.png", 1000, 3000, false);
        idle();
        click(panel(activity).requireView(), R.id.btn_apply);
        // The sticker's matrix is moved to a known translation, so the reopened draft can be
        // compared against it.
        SpriteQueue.getInstance().get(0).sticker.getMatrix().setTranslate(12, 34);

        click(activity.getWindow().getDecorView(), R.id.btn_save);
        // Saving starts SaveActivity with a positive draft id and a resolution of 720.
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        int draftId = save.getIntExtra("draft_id", 0);
        assertTrue(draftId > 0);
        assertEquals(720, save.getIntExtra("video_resolution", 0));
        assertTrue(save.getBooleanExtra("has_watermark", false));
        assertTrue(save.getStringExtra("video_blend_path").endsWith("Default Video Frame.mp4"));

        // Caches are cleared before the reopen, as reopen() also does, and the draft_id opens the
        // saved draft.
        MediaUtils.cleanupCaches();
        PreviewActivity reopened = open(new Intent(app, PreviewActivity.class).putExtra("draft_id", draftId)
                .putExtra("auto_play", false));
        assertEquals(3, SlideManager.getInstance().size());
        assertEquals(5, SlideManager.getInstance().get(1).duration);
        assertEquals(2, SlideManager.getInstance().get(2).type);
        // Slide paths survive, so slide 0 still points at p0.png in the cache folder.
        assertEquals(SlideManager.getInstance().get(0).name, new File(app.getCacheDir(), "p0.png").getPath());
        assertEquals(song.getPath(), TrackPlaylist.getInstance().getTrack(0).path);
        StickerTiming sticker = SpriteQueue.getInstance().get(0);
        assertEquals(1000, sticker.startTime);
        assertEquals(3000, sticker.endTime);
        Matrix expected = new Matrix();
        expected.setTranslate(12, 34);
        // The sticker comes back with its saved times and the exact matrix set before saving.
        assertEquals(expected, sticker.sticker.getMatrix());
        assertEquals(1, reopened.stickerView.getStickerCount());
    }

    /** Picks an item of the list that one of the editor's choice buttons opens. */
    private static void choose(PreviewActivity activity, int button, int item) {
        click(activity.getWindow().getDecorView(), button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    private static Intent save(PreviewActivity activity) {
        click(activity.getWindow().getDecorView(), R.id.btn_save);
        return shadowOf(activity).getNextStartedActivity();
    }

    private PreviewActivity reopen(Intent save) {
        MediaUtils.cleanupCaches();
        return open(new Intent(app, PreviewActivity.class).putExtra("draft_id", save.getIntExtra("draft_id", 0)));
    }

    @Test
    public void ratioShapesThePreviewAndReachesTheExportAndTheDraft() {
        PreviewActivity activity = openPicked();
        choose(activity, R.id.btn_ratio, 2);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // Ratio choice 2 makes the preview as tall as the screen is wide. The same height and the
        // same video_ratio come back after a reopen.
        assertEquals(width, activity.findViewById(R.id.layout_preview).getLayoutParams().height);
        Intent save = save(activity);
        assertEquals(2, save.getIntExtra("video_ratio", 0));

        PreviewActivity reopened = reopen(save);
        assertEquals(width, reopened.findViewById(R.id.layout_preview).getLayoutParams().height);
        assertEquals(2, save(reopened).getIntExtra("video_ratio", 0));
    }

    @Test
    public void frameReachesTheExportAndTheDraft() {
        PreviewActivity activity = openPicked();
        choose(activity, R.id.btn_frame, 3);
        Intent save = save(activity);
        // The frame id that is expected in the intent is the kind of entry 3, the same position as
        // chosen in the dialog.
        int frame = LayoutEntry.getEntries().get(3).kind;
        assertEquals(frame, save.getIntExtra("frame_res_id", 0));
        assertEquals(frame, save(reopen(save)).getIntExtra("frame_res_id", 0));
    }

    @Test
    public void animatedFrameReachesTheExportAndTheDraft() {
        PreviewActivity activity = openPicked();
        choose(activity, R.id.btn_frame_anim, 3);
        // Choosing an animated frame loads effects, and reopening the draft restores the same
        // number of them.
        int effects = EffectManager.getInstance().getCount();
        assertTrue(effects > 0);
        reopen(save(activity));
        assertEquals(effects, EffectManager.getInstance().getCount());
    }

    @Test
    public void stickersStayAsPlacedAfterAnExport() throws InterruptedException {
        PreviewActivity activity = openPicked();
        activity.addImageSticker("sticker/4/1.png", 0, 6000, false);
        idle();
        click(panel(activity).requireView(), R.id.btn_apply);
        Matrix placed = new Matrix(activity.stickerView.getStickers().get(0).getMatrix());
        Intent save = save(activity);
        // The editor is paused and stopped, as when SaveActivity covers it.
        controller.pause().stop();
        SaveActivity export = Robolectric.buildActivity(SaveActivity.class, save).setup().get();
        // The service is built from the intent that SaveActivity started. startCommand(0, 1) runs
        // the export.
        ServiceController<ExportSlideshowService> service = Robolectric.buildService(ExportSlideshowService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // SaveActivity shows VideoPlayerFragment once the export has ended.
        waitFor(() -> export.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof VideoPlayerFragment);
        service.destroy();

        // Back in the editor, the sticker matrix is the one placed before the export.
        controller.restart().start().resume();
        assertEquals(placed, activity.stickerView.getStickers().get(0).getMatrix());
    }
}
