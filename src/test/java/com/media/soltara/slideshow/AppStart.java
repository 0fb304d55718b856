/*
 * Brings the activity to its resumed state in one step, then moves the fake main-looper clock on
 * so that posted start-up work runs. Only after that is the tree read from android.R.id.content,
 * the root that holds the app's own layout, and walked depth first.
 */
package com.media.soltara.slideshow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.media.soltara.slideshow.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Starts the app as a user does (the launcher activity, then the splash until it has moved on) and
 * prints the screen a user sees: each visible view with its class, id name and text. Asserts
 * nothing. Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs every main-looper task due within the next 3 s of fake time. A splash step posted
        // with a longer delay would not have run, and the splash would be printed instead.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // Returning here also skips the view's whole subtree, because the recursion never reaches
        // its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            // Ids made at run time have no resource entry. The lookup then throws
            // Resources.NotFoundException, a RuntimeException, and the raw number is printed
            // instead.
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                id = " #" + view.getId();
            }
        }
        // This covers every TextView subclass, such as Button and EditText.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two more spaces.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
