/*
 * Checks the exit bottom sheet by showing it over the home screen and clicking its buttons. The
 * listener records each callback in calls, so both the order and the absence of calls can be
 * asserted. show adds the sheet through the activity's fragment manager and runs the looper before
 * asking for the dialog, since requireDialog needs the sheet's dialog to exist by then.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.MainActivityTest.idle;
import static com.media.soltara.slideshow.ui.MainActivityTest.startToHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.media.SlideshowDatabase;

/** The exit sheet calls back for save and exit and cancels quietly. */
@RunWith(RobolectricTestRunner.class)
public class ExitPreviewDialogTest {
    /**
     * JUnit creates a new test instance per test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private final ExitPreviewDialog.ExitPreviewListener listener = new ExitPreviewDialog.ExitPreviewListener() {
        @Override
        public void onSaveClicked() {
            calls.add("save");
        }

        @Override
        public void onExitClicked() {
            calls.add("exit");
        }
    };

    private Dialog show(MainActivity activity, ExitPreviewDialog sheet) {
        sheet.show(activity.getSupportFragmentManager(), "dialogExit");
        // Runs the pending fragment transaction so the sheet's dialog is created before it is
        // returned.
        idle(0);
        return sheet.requireDialog();
    }

    @After
    public void tearDown() {
        SlideshowDatabase.resetInstance();
    }

    @Test
    public void saveExitAndCancelAreReported() {
        MainActivity activity = startToHome();
        Dialog dialog = show(activity, ExitPreviewDialog.newInstance(listener));
        assertEquals(View.GONE, dialog.findViewById(R.id.ad_view).getVisibility());
        dialog.findViewById(R.id.btn_save_exit).performClick();
        dialog.findViewById(R.id.btn_exit).performClick();
        // Cancel adds nothing to calls, and it closes the sheet, which the final checks confirm
        // once the looper has run.
        dialog.findViewById(R.id.btn_cancel).performClick();
        idle(0);
        assertEquals(List.of("save", "exit"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutTheSaveOptionOnlyExitIsOffered() {
        MainActivity activity = startToHome();
        Dialog dialog = show(activity, ExitPreviewDialog.newInstanceWithSaveOption(false, listener));

        // With the save option off, the save button is hidden while exit still reports its
        // callback.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_save_exit).getVisibility());
        dialog.findViewById(R.id.btn_exit).performClick();
        assertTrue(calls.contains("exit"));
    }
}
