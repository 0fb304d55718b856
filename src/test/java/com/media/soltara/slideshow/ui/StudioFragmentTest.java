/*
 * Robolectric tests for the Studio screen, whose first tab lists saved videos and second tab saved
 * photos, each read from SlideshowDatabase. saveMedia writes two video files and a photo and
 * records them in the database. It then opens Studio from the home hub, so every test starts on a
 * populated screen. The helpers reach a tab's list through StudioScreens and drive row overflow
 * menus, the toolbar menu and dialogs, idling the main looper so changes land before the asserts.
 * tearDown resets the database singleton so records do not carry into the next test.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.StudioScreens.app;
import static com.media.soltara.slideshow.ui.StudioScreens.confirmDialog;
import static com.media.soltara.slideshow.ui.StudioScreens.file;
import static com.media.soltara.slideshow.ui.PickerScreens.idle;
import static com.media.soltara.slideshow.ui.StudioScreens.list;
import static com.media.soltara.slideshow.ui.StudioScreens.menu;
import static com.media.soltara.slideshow.ui.PickerScreens.openFromHome;
import static com.media.soltara.slideshow.ui.StudioScreens.page;
import static com.media.soltara.slideshow.ui.PickerScreens.row;
import static com.media.soltara.slideshow.ui.StudioScreens.texts;
import static com.media.soltara.slideshow.ui.StudioScreens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.VideoView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.media.soltara.slideshow.exoplayer.ExoPlayerActivity;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.List;

import app.media.Photo;
import app.media.SlideshowDatabase;
import app.media.VideoItem;

/** The Studio screen, opened from the home hub, on videos and photos saved through the app's database. */
@RunWith(RobolectricTestRunner.class)
public class StudioFragmentTest {
    private SlideshowDatabase db;
    private String beach;
    private String alps;
    private String sunset;
    /**
     * Set in saveMedia; studio is the fragment on top right after opening.
     */
    private MainActivity activity;
    private StudioFragment studio;

    @Before
    public void saveMedia() throws Exception {
        db = SlideshowDatabase.getInstance(app());
        alps = file("Slideshow/Video/Alps.mp4");
        beach = file("Slideshow/Video/Beach.mp4");
        sunset = file("Slideshow/Photo/Sunset.jpg");
        // Alps lasts 65000 ms and Beach 5000 ms, shown later as 01:05 and 00:05; Beach, with the
        // larger last argument, is listed ahead of Alps.
        db.insertVideo(app(), new VideoItem(0, "Alps", alps, 65000, "640x360", 1000));
        db.insertVideo(app(), new VideoItem(0, "Beach", beach, 5000, "640x360", 2000));
        db.insertPhoto(app(), new Photo(0, "Sunset", sunset, 3000));
        activity = openFromHome(R.id.btn_studio);
        studio = (StudioFragment) top(activity);
    }

    @After
    public void tearDown() {
        SlideshowDatabase.resetInstance();
    }

    private RecyclerView videos() {
        return list(page(studio, 0));
    }

    private Toolbar toolbar() {
        return studio.requireView().findViewById(R.id.toolbar);
    }

    private SearchView search() {
        return (SearchView) toolbar().getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * Opens the row's overflow popup, fires its click listener directly through the Robolectric
     * shadow with the chosen item, then idles so the action's results are visible.
     */
    private void rowAction(RecyclerView list, int position, int actionId) {
        row(list, position).findViewById(R.id.btn_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(actionId));
        idle();
    }

    @Test
    public void listsVideosAndPhotosInTheirTabs() {
        assertEquals("Studio", toolbar().getTitle().toString());
        // Titles and durations are read in list order and joined with commas; 65000 ms becomes
        // 01:05.
        assertEquals("Beach,Alps", texts(videos(), R.id.text_title));
        assertEquals("00:05,01:05", texts(videos(), R.id.video_duration));

        ((TabLayout) studio.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        RecyclerView photos = list(page(studio, 1));
        assertEquals("Sunset", texts(photos, R.id.text_title));

        // Tapping a photo opens the preview with its path; a tap on the previewed image finishes
        // that activity.
        row(photos, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewPhotoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(sunset, intent.getStringExtra("photo_path"));
        PreviewPhotoActivity preview = Robolectric.buildActivity(PreviewPhotoActivity.class, intent).setup().get();
        preview.findViewById(R.id.iv_preview).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void searchFiltersTheVisibleList() {
        search().setIconified(false);
        // Expanding the search hides the sort item.
        assertFalse(toolbar().getMenu().findItem(R.id.action_sort).isVisible());
        // Matching ignores case: BEA finds Beach.
        search().setQuery("BEA", false);
        idle();
        assertEquals("Beach", texts(videos(), R.id.text_title));

        search().setQuery("zzz", false);
        idle();
        // A query with no match empties the list and shows the no-item text on that page.
        assertEquals(0, videos().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page(studio, 0).requireView().findViewById(R.id.text_no_item).getVisibility());
    }

    @Test
    public void sortByTitleIsAppliedAndSaved() {
        menu(toolbar(), R.id.menu_sort_by_title_az);
        assertEquals("Alps,Beach", texts(videos(), R.id.text_title));
        // Title A-Z is stored as sort-by 0 and order 0.
        assertEquals(0, PreferenceStore.getSortBy(app()));
        assertEquals(0, PreferenceStore.getSortOrder(app()));
    }

    @Test
    public void renameVideoRenamesFileAndRecord() {
        // Row 1 is Alps. After confirming, its file is renamed in the same folder with .mp4 kept,
        // and the list shows the new title in the same place. The database still has two videos,
        // one of them with the new title and path.
        rowAction(videos(), 1, R.id.action_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("Zermatt trip");
        confirmDialog();

        String renamed = new File(alps).getParent() + "/Zermatt trip.mp4";
        assertFalse(new File(alps).exists());
        assertTrue(new File(renamed).exists());
        assertEquals("Beach,Zermatt trip", texts(videos(), R.id.text_title));
        List<VideoItem> stored = db.getAllVideos();
        assertEquals(2, stored.size());
        assertTrue(stored.stream().anyMatch(v -> v.title.equals("Zermatt trip") && v.path.equals(renamed)));
    }

    @Test
    public void renamePhotoKeepsItsExtension() {
        ((TabLayout) studio.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The photo gets its new name with the .jpg extension kept, on disk and in its record.
        rowAction(list(page(studio, 1)), 0, R.id.action_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("Dusk");
        confirmDialog();

        String renamed = new File(sunset).getParent() + "/Dusk.jpg";
        assertTrue(new File(renamed).exists());
        assertEquals(renamed, db.getAllPhotos().get(0).path);
    }

    @Test
    public void deleteSelectedVideosRemovesFilesAndRecords() {
        // A long click starts selection and the toolbar shows the count, and select all raises it
        // to 2. Delete-all with confirmation removes both files and records, shows the empty text,
        // restores the Studio title and leaves the photo alone.
        row(videos(), 0).performLongClick();
        idle();
        assertEquals("1", toolbar().getTitle().toString());
        menu(toolbar(), R.id.action_select_all);
        assertEquals("2", toolbar().getTitle().toString());
        menu(toolbar(), R.id.action_delete_all);
        confirmDialog();

        assertFalse(new File(alps).exists());
        assertFalse(new File(beach).exists());
        assertTrue(db.getAllVideos().isEmpty());
        assertEquals(View.VISIBLE, page(studio, 0).requireView().findViewById(R.id.text_no_item).getVisibility());
        assertEquals("Studio", toolbar().getTitle().toString());
        assertEquals(1, db.getAllPhotos().size());
    }

    @Test
    public void backClearsSelectionThenSearchThenLeaves() {
        row(videos(), 0).performLongClick();
        idle();
        // Back undoes one layer per press: first the selection, then the open search, which also
        // restores the full list; only the third press returns to the home hub.
        activity.onBackPressed();
        idle();
        assertEquals("Studio", toolbar().getTitle().toString());
        assertSame(studio, top(activity));

        search().setIconified(false);
        search().setQuery("alp", false);
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(search().isIconified());
        assertEquals("Beach,Alps", texts(videos(), R.id.text_title));
        assertSame(studio, top(activity));

        activity.onBackPressed();
        idle();
        assertTrue(top(activity) instanceof HomeHubFragment);
    }

    @Test
    public void shareSendsTheFileThroughTheAppsProvider() {
        // Sharing row 0, Beach, sends a URI whose authority is the package name plus .provider;
        // querying it must give the file's display name and byte length.
        rowAction(videos(), 0, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app().getPackageName() + ".provider", uri.getAuthority());
        try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Beach.mp4", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(beach).length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void tapPlaysTheVideoFullScreen() {
        // Tapping a video starts ExoPlayerActivity; building it from that intent shows the video
        // path set, playback started and the title in its toolbar.
        row(videos(), 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), intent.getComponent().getClassName());

        ExoPlayerActivity player = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(beach, shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals("Beach", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
