/*
 * Robolectric tests for the video picker screen, driven by a fake media store. The first test
 * installs two video rows in one bucket and opens the picker from the home hub. It then opens a
 * folder, sorts by title, taps a video and reads the intent the activity started. The second test
 * opens the fragment directly with its background work captured and never run, so the sort menu is
 * used before any folders exist. MediaUtils.videoFolders is static, so it is reset before the rows
 * are loaded.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.PickerScreens.clickRow;
import static com.media.soltara.slideshow.ui.PickerScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.editor.VideoEditorActivity;
import com.media.soltara.slideshow.util.MediaUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectVideoFragmentTest {

    @Test
    public void aTappedVideoOpensTheVideoEditor() throws Exception {
        FakeMediaStore.install();
        MediaUtils.videoFolders = new ArrayList<>();
        String beach = FakeMediaStore.file("Movies/Trips/beach.mp4", new byte[]{1});
        String alps = FakeMediaStore.file("Movies/Trips/alps.mp4", new byte[]{1});
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data", "_display_name", "bucket_id",
                "bucket_display_name", "duration", "_size", "resolution", "date_added"});
        // Both rows share bucket 5 and beach is listed first, so row 0 can only be alps once the
        // title sort below has run.
        rows.addRow(new Object[]{2, beach, "beach", 5, "Trips", 4000, 1, "640x360", 200});
        rows.addRow(new Object[]{1, alps, "alps", 5, "Trips", 9000, 1, "640x360", 100});
        FakeMediaStore.ROWS.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows);

        MainActivity host = PickerScreens.openFromHome(R.id.btn_edit_video);
        RecyclerView folders = host.findViewById(R.id.rv_folders);
        assertEquals(2, folders.getAdapter().getItemCount());
        clickRow(folders, 1);
        // Opening a folder hides the folder list.
        assertEquals(View.GONE, folders.getVisibility());

        RecyclerView videos = host.findViewById(R.id.recycler_view);
        ((Toolbar) host.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_sort_by_title_az, 0);
        idle();
        clickRow(videos, 0);

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(alps, started.getStringExtra("video_path"));
        assertEquals("alps", started.getStringExtra("video_title"));
    }

    @Test
    public void sortBeforeTheFoldersLoadIsNoCrash() {
        // Work the fragment hands to this callback is only stored in tasks and never run, so the
        // folder list is still empty when the sort is chosen.
        List<Runnable> tasks = new ArrayList<>();
        PickerScreens.Host host = PickerScreens.open(PickerScreens.Host.class, SelectVideoFragment.newInstance(), tasks::add);
        ((Toolbar) host.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_sort_by_title_az, 0);
        idle();
        assertEquals(0, ((RecyclerView) host.findViewById(R.id.rv_folders)).getAdapter().getItemCount());
    }
}
