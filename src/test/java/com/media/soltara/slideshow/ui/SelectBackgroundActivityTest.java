/*
 * Tests the background picker screen: its grid of downloadable backgrounds, the device photo
 * picker, and the blur step that returns the chosen path and radius to the caller. setUp installs
 * FakeMediaStore, empties the static folder list and makes paused AsyncTasks run inline on the
 * calling thread, so loads are done before any assertion. Each test arranges files or cursors
 * first, then calls start, which builds the activity and flushes the main looper. Network state is
 * switched with the PickerScreens helpers offline and online, the latter returning a socket that
 * must be closed.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.PickerScreens.clickRow;
import static com.media.soltara.slideshow.ui.PickerScreens.idle;
import static com.media.soltara.slideshow.ui.PickerScreens.offline;
import static com.media.soltara.slideshow.ui.PickerScreens.online;
import static com.media.soltara.slideshow.ui.PickerScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.util.MediaUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SelectBackgroundActivityTest {
    /**
     * Set by start; tests arrange files before calling it, since the grid reads them when built.
     */
    private SelectBackgroundActivity activity;

    @Before
    public void setUp() {
        FakeMediaStore.install();
        // The static list outlives a test, so it is replaced before each one to keep earlier
        // folders out of the picker.
        MediaUtils.imageFolders = new ArrayList<>();
        // Runnable::run makes each task run on the thread that submits it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() {
        activity = Robolectric.buildActivity(SelectBackgroundActivity.class).setup().get();
        idle();
    }

    /** Release the blur bar at the given radius, then Apply. */
    private void blurAndApply(int radius) {
        ImageView preview = activity.findViewById(R.id.image_view);
        // Kept to prove the blur replaced the preview bitmap.
        Bitmap original = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        SeekBar bar = activity.findViewById(R.id.blur_seek_bar);
        // The bar's progress is radius minus one: radius 10 sets progress 9, and the result extra
        // radius_blur then reads 10.
        bar.setProgress(radius - 1);
        // setProgress alone does not fire the release callback, so the listener is called as a
        // finger lift would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertNotSame(original, ((BitmapDrawable) preview.getDrawable()).getBitmap());
        activity.findViewById(R.id.btn_apply).performClick();
    }

    @Test
    public void aDownloadedBackgroundIsBlurredAndReturned() throws Exception {
        // Writing the file under Slideshow/Background before start marks that grid row as already
        // downloaded.
        String path = FakeMediaStore.file("Slideshow/Background/fractal_tangled_pattern_144125_1920x1080.jpg",
                FakeMediaStore.PNG);
        start();
        RecyclerView grid = activity.findViewById(R.id.rv_images);
        // Of the 17 rows only row 0 has its file, so only it hides the download button.
        assertEquals(17, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.btn_download).getVisibility());
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.btn_download).getVisibility());

        // A downloaded row opens straight into the blur step.
        clickRow(grid, 0);
        blurAndApply(10);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(path, shadow.getResultIntent().getStringExtra("background_image_path"));
        assertEquals(10, shadow.getResultIntent().getIntExtra("radius_blur", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBackgroundRemovedMeanwhileIsOfferedForDownloadAgain() throws Exception {
        // The file exists when the grid is built and is deleted afterwards, so the row first shows
        // as downloaded.
        String path = FakeMediaStore.file("Slideshow/Background/hydrangea_flowers_inflorescence_144118_1920x1080.jpg",
                FakeMediaStore.PNG);
        start();
        RecyclerView grid = activity.findViewById(R.id.rv_images);
        new File(path).delete();
        clickRow(grid, 1);
        // The click checks the file again: it shows a toast, shows the download button once more
        // and opens no blur screen.
        assertEquals(activity.getString(R.string.msg_picture_not_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.btn_download).getVisibility());
        assertNull(activity.findViewById(R.id.blur_seek_bar));
    }

    @Test
    public void aPhotoFromThePickerBecomesTheBackground() throws Exception {
        String photo = FakeMediaStore.file("DCIM/Camera/me.png", FakeMediaStore.PNG);
        // One image row in the Camera bucket pointing at the photo, in the columns the picker
        // queries.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data", "bucket_display_name", "bucket_id", "date_added"});
        rows.addRow(new Object[]{1, photo, "Camera", 1, 100});
        // FakeMediaStore answers queries on the external images URI with this cursor.
        FakeMediaStore.ROWS.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows);
        start();

        activity.findViewById(R.id.btn_add_background).performClick();
        idle();
        View picker = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout).requireView();
        // The picker opens with its bottom sheet hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.bottom_sheet).getVisibility());
        clickRow(picker.findViewById(R.id.rv_images), 0);
        blurAndApply(25);

        assertEquals(photo, shadowOf(activity).getResultIntent().getStringExtra("background_image_path"));
        assertEquals(25, shadowOf(activity).getResultIntent().getIntExtra("radius_blur", 0));
    }

    @Test
    public void aBackgroundNeedsInternetThenDownloadsAndOpensToBlur() throws Exception {
        start();
        RecyclerView grid = activity.findViewById(R.id.rv_images);
        offline();
        clickRow(grid, 2);
        // Offline, the click shows NoInternetDialog under the tag "dialog" instead of downloading.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NoInternetDialog);

        // The socket stays open only for this click; finally puts the network back offline even if
        // the click throws.
        try (ServerSocket server = online()) {
            clickRow(grid, 2);
        } finally {
            offline();
        }
        // Completes the pending download with PNG content, after which the row counts as
        // downloaded.
        PickerScreens.finishDownload(activity, 0, FakeMediaStore.PNG);
        assertEquals(activity.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row(grid, 2).findViewById(R.id.btn_download).getVisibility());
        clickRow(grid, 2);
        blurAndApply(5);
        // The downloaded file is stored in the background folder under the row's file name.
        assertEquals(MediaUtils.getBackgroundFolderPath() + "/stairs_spiral_top_view_144104_1920x1080.jpg",
                shadowOf(activity).getResultIntent().getStringExtra("background_image_path"));
    }
}
