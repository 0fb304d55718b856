/*
 * Robolectric tests for the photo picker that builds a slideshow, fed by a fake media store with
 * two photos in Camera and one in Screens. Picks go into a sheet below the grid. On Next they go
 * into the shared SlideManager, which PreviewActivity then reads. In other modes they are handed
 * to the host through OnImagesSelectedListener or sent to the photo editor as a single path. Each
 * test either opens the screen from the home hub or puts the fragment in the test Host.
 * MediaUtils.imageFolders and SlideManager are shared, so setUp clears both.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.PickerScreens.clickRow;
import static com.media.soltara.slideshow.ui.PickerScreens.drag;
import static com.media.soltara.slideshow.ui.PickerScreens.idle;
import static com.media.soltara.slideshow.ui.PickerScreens.open;
import static com.media.soltara.slideshow.ui.PickerScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.util.MediaUtils;
import com.mivitro.core.SlideManager;
import com.mivitro.core.Slide;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.soltara.editimage.activity.EditImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.ImageItem;

@RunWith(RobolectricTestRunner.class)
public class SlideshowSelectFragmentTest {
    /**
     * Test host that records what the fragment hands back; the list is copied so later changes to
     * the list passed in cannot alter what the test checks.
     */
    public static class Host extends PickerScreens.Host implements SlideshowSelectFragment.OnImagesSelectedListener {
        List<ImageItem> picked;

        @Override
        public void onImagesSelected(List<ImageItem> selectedImages) {
            picked = new ArrayList<>(selectedImages);
        }
    }

    private String a;
    private String b;
    private String c;

    /** Two photos in Camera and one in Screens, newest row first as the media store sorts them. */
    @Before
    public void setUp() throws Exception {
        FakeMediaStore.install();
        MediaUtils.imageFolders = new ArrayList<>();
        SlideManager.getInstance().clear();
        a = FakeMediaStore.file("DCIM/Camera/a.png", FakeMediaStore.PNG);
        b = FakeMediaStore.file("DCIM/Camera/b.png", FakeMediaStore.PNG);
        c = FakeMediaStore.file("Pictures/Screens/c.png", FakeMediaStore.PNG);
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data", "bucket_display_name", "bucket_id", "date_added"});
        rows.addRow(new Object[]{3, c, "Screens", 2, 300});
        rows.addRow(new Object[]{2, b, "Camera", 1, 100});
        rows.addRow(new Object[]{1, a, "Camera", 1, 100});
        FakeMediaStore.ROWS.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows);
    }

    private static String folderName(RecyclerView folders, int position) {
        return ((TextView) row(folders, position).findViewById(R.id.text_name)).getText().toString();
    }

    @Test
    public void picksPhotosReordersAndRemovesThemThenOpensTheEditor() {
        MainActivity host = PickerScreens.openFromHome(R.id.btn_slideshow);
        RecyclerView folders = host.findViewById(R.id.rv_folders);
        // Row 0 is the all-photos entry, so row 1 opens Camera, whose grid holds b then a.
        clickRow(folders, 1);
        assertEquals("Camera", ((TextView) host.findViewById(R.id.folder_name)).getText().toString());
        RecyclerView grid = host.findViewById(R.id.rv_images);
        assertEquals(2, grid.getAdapter().getItemCount());

        // Five taps pick b four times and a once, so the sheet reads b a b b b, the counter shows
        // 5 of the 200 cap, and b's grid row shows 4.
        for (int position : new int[]{0, 1, 0, 0, 0}) {
            clickRow(grid, position);
        }
        RecyclerView sheet = host.findViewById(R.id.rv_images_selected);
        assertEquals(5, sheet.getAdapter().getItemCount());
        assertEquals("5/200 pictures", ((TextView) host.findViewById(R.id.image_count)).getText().toString());
        assertEquals("4", ((TextView) row(grid, 0).findViewById(R.id.text_count)).getText().toString());

        // One row down in the four-column sheet: b a b b b becomes a b b b b.
        drag(sheet, 0, 4);
        // Position 2 of a b b b b is a b; deleting it leaves a b b b and the counter drops to 4.
        row(sheet, 2).findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals("4/200 pictures", ((TextView) host.findViewById(R.id.image_count)).getText().toString());

        host.findViewById(R.id.btn_next).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        // The default passed here is true, so the check holds only if the extra is present and
        // false.
        assertFalse(started.getBooleanExtra("has_video_frame", true));
        // The slides follow the sheet order after the drag and delete: a first, then b.
        assertEquals(4, SlideManager.getInstance().size());
        assertEquals(a, SlideManager.getInstance().get(0).name);
        assertEquals(b, SlideManager.getInstance().get(1).name);
        assertEquals(b, SlideManager.getInstance().get(3).name);
    }

    @Test
    public void theCapAndTheMinimumOfPicturesAreKept() {
        // With 199 slides already held there is room for one more pick, so the second tap is
        // refused with a toast and the counter reads 1/1. Next then refuses too, with a not-enough
        // message, and starts nothing.
        for (int i = 0; i < 199; i++) {
            SlideManager.getInstance().add(new Slide("/s" + i + ".png", 3));
        }
        Host host = open(Host.class, SlideshowSelectFragment.newInstance(0, -1, true));
        RecyclerView grid = host.findViewById(R.id.rv_images);
        clickRow(grid, 0);
        clickRow(grid, 1);
        assertEquals(host.getString(R.string.msg_cannot_select_more_picture), ShadowToast.getTextOfLatestToast());
        assertEquals("1/1 pictures", ((TextView) host.findViewById(R.id.image_count)).getText().toString());

        host.findViewById(R.id.btn_next).performClick();
        assertEquals(host.getString(R.string.msg_not_enough_image), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aPhotoThatCannotBeDecodedIsRefused() throws Exception {
        // A row whose "photo" is a folder: it exists, but no picture can be read from it.
        new File(b).delete();
        new File(b).mkdir();
        Host host = open(Host.class, SlideshowSelectFragment.newInstance(0, -1, false));
        RecyclerView grid = host.findViewById(R.id.rv_images);
        row(grid, 2);
        ImageItem broken = MediaUtils.imageFolders.get(0).images.get(1);
        // The failure flag is set asynchronously, so the test polls up to 200 times, 20 ms apart,
        // idling each time to deliver results, and stops as soon as the broken item is marked.
        for (int i = 0; i < 200 && !broken.loadFailed; i++) {
            Thread.sleep(20);
            idle();
        }
        // Item 2 loads fine, so only the unreadable path is marked failed.
        assertFalse(MediaUtils.imageFolders.get(0).images.get(2).loadFailed);

        // Tapping the failed row shows the image error toast and adds nothing to the sheet.
        clickRow(grid, 1);
        assertEquals(host.getString(R.string.msg_image_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) host.findViewById(R.id.rv_images_selected)).getAdapter().getItemCount());
    }

    @Test
    public void foldersSearchAndSortKeepAllOnTop() {
        Host host = open(Host.class, SlideshowSelectFragment.newInstance(0, -1, false));
        RecyclerView folders = host.findViewById(R.id.rv_folders);
        // There are three rows: the all entry plus one per bucket, with Camera ahead of Screens
        // before any sort.
        assertEquals(3, folders.getAdapter().getItemCount());
        assertEquals(host.getString(R.string.all), folderName(folders, 0));
        assertEquals("Camera", folderName(folders, 1));

        Toolbar toolbar = host.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_sort_by_title_za, 0);
        idle();
        // Sorting Z-A reorders the buckets but keeps the all entry at row 0.
        assertEquals(host.getString(R.string.all), folderName(folders, 0));
        assertEquals("Screens", folderName(folders, 1));

        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("cam", false);
        idle();
        // A query leaves only matching bucket names, ignoring case, and drops the all entry.
        // Clearing it brings the Z-A order back, so the sort outlives the search.
        assertEquals(1, folders.getAdapter().getItemCount());
        assertEquals("Camera", folderName(folders, 0));
        search.setQuery("", false);
        idle();
        assertEquals("Screens", folderName(folders, 1));

        // Tapping the title hides the folder list.
        host.findViewById(R.id.toolbar_title).performClick();
        assertEquals(View.GONE, folders.getVisibility());
    }

    @Test
    public void sortBeforeTheFoldersLoadAndLeavingWhileTheDefaultsCopyAreNoCrash() {
        List<Runnable> tasks = new ArrayList<>();
        // Captured tasks do not run at once: the sort is chosen with no folders, the fragment is
        // popped, and only then does the first task run. The test passes if nothing throws.
        Host host = open(Host.class, SlideshowSelectFragment.newInstance(0, -1, false), tasks::add);
        ((Toolbar) host.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_sort_by_title_az, 0);
        host.getSupportFragmentManager().popBackStackImmediate();
        tasks.get(0).run();
        idle();
    }

    @Test
    public void addMoreModeHandsThePicksBackToTheActivity() {
        Host host = open(Host.class, SlideshowSelectFragment.newInstance(0, 2, false));
        // Row 0 of the all grid is c, the newest photo; Next passes a copy of the picks to the
        // host and removes the fragment from main_layout.
        clickRow(host.findViewById(R.id.rv_images), 0);
        host.findViewById(R.id.btn_next).performClick();
        idle();
        assertEquals(1, host.picked.size());
        assertEquals(c, host.picked.get(0).path);
        assertNull(host.getSupportFragmentManager().findFragmentById(R.id.main_layout));
    }

    @Test
    public void photoEditorModeHandsOnePathToThePhotoEditor() {
        MainActivity host = PickerScreens.openFromHome(R.id.btn_edit_photo);
        // In photo-editor mode the selection sheet is hidden and a single tap hands b, at row 1,
        // to EditImageActivity.
        assertEquals(View.GONE, host.findViewById(R.id.bottom_sheet).getVisibility());
        clickRow(host.findViewById(R.id.rv_images), 1);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(b, started.getStringExtra(EditImageActivity.KEY_INPUT_IMAGE_PATH));
    }
}
