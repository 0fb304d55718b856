/*
 * Shows the no-internet sheet over the home screen reached through MainActivityTest.startToHome,
 * checks its message text, and checks that OK dismisses it.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.MainActivityTest.idle;
import static com.media.soltara.slideshow.ui.MainActivityTest.startToHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.SlideshowDatabase;

/** The no-internet sheet tells the user and closes on OK. */
@RunWith(RobolectricTestRunner.class)
public class NoInternetDialogTest {

    @After
    public void tearDown() {
        // Clears the database singleton, so the next test's activity opens a new instance.
        SlideshowDatabase.resetInstance();
    }

    @Test
    public void tellsTheUserAndClosesOnOk() {
        MainActivity activity = startToHome();
        NoInternetDialog sheet = NoInternetDialog.newInstance();
        // Shown under the same "dialog" tag that the picker tests look up.
        sheet.show(activity.getSupportFragmentManager(), "dialog");
        idle(0);
        Dialog dialog = sheet.requireDialog();
        assertEquals("No internet connection. Please check your connection and try again.",
                ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());

        dialog.findViewById(R.id.btn_ok).performClick();
        idle(0);
        // After OK and an idle, the dialog is no longer showing.
        assertFalse(dialog.isShowing());
    }
}
