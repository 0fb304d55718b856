package com.media.soltara.slideshow.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Test helpers for the Studio and Drafts screens, opened from the home hub as a user does. */
class StudioScreens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app, waits for the home hub and taps one of its buttons. */
    static MainActivity openFromHome(int buttonId) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        activity.findViewById(buttonId).performClick();
        idle(0);
        return activity;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** Page i of a tab screen's pager (tagged by FragmentPagerAdapter). */
    static Fragment page(Fragment tabs, int i) {
        return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i);
    }

    static RecyclerView list(Fragment page) {
        return page.requireView().findViewById(R.id.recycler_view);
    }

    static View row(RecyclerView list, int position) {
        idle(0);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** The texts of one view id over all rows, in order, joined by commas. */
    static String texts(RecyclerView list, int textId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            android.widget.TextView text = row(list, i).findViewById(textId);
            sb.append(i == 0 ? "" : ",").append(text.getText());
        }
        return sb.toString();
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** A small file under external storage, e.g. "Slideshow/Video/a.mp4". */
    static String file(String relativePath) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), relativePath);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return f.getAbsolutePath();
    }
}
