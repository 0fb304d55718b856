/*
 * Static helpers for Robolectric UI tests that walk MainActivity's fragments as the app nests
 * them: top gives the fragment in R.id.main_layout, page finds one pager page among a tab
 * fragment's children, list takes that page's recycler view, and texts reads one text view from
 * every row. menu and confirmDialog perform a tap and then call PickerScreens.idle, so the work
 * the tap posts has run before the next assertion. file writes a small file through
 * FakeMediaStore.
 */
package com.media.soltara.slideshow.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/** Test helpers for the Studio and Drafts screens, opened from the home hub as a user does. */
class StudioScreens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** Page i of a tab screen's pager (tagged by FragmentPagerAdapter). */
    static Fragment page(Fragment tabs, int i) {
        // Null when no child fragment carries this tag, as for a page the pager has not created
        // yet.
        return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i);
    }

    static RecyclerView list(Fragment page) {
        return page.requireView().findViewById(R.id.recycler_view);
    }

    /** The texts of one view id over all rows, in order, joined by commas. */
    static String texts(RecyclerView list, int textId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            android.widget.TextView text = PickerScreens.row(list, i).findViewById(textId);
            // The separator goes before every row but the first: rows "A" and "B" give "A,B", and
            // a list with no rows gives an empty string.
            sb.append(i == 0 ? "" : ",").append(text.getText());
        }
        return sb.toString();
    }

    /** Taps a toolbar menu item, which must be shown. */
    static void menu(Toolbar toolbar, int id) {
        // findItem gives null for an id that is not in the menu, so a wrong id fails here with a
        // NullPointerException rather than an assertion error.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        PickerScreens.idle();
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PickerScreens.idle();
    }

    /** A small file under external storage, e.g. "Slideshow/Video/a.mp4". */
    static String file(String relativePath) throws IOException {
        return FakeMediaStore.file(relativePath, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
    }
}
