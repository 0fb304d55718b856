/*
 * Builds a CustomNestedScrollView, 400 px tall, holding a 300 px header above a 400 px
 * RecyclerView of 50 rows of 100 px. It then drives nested pre-scrolls from the list as a touch
 * drag would, checking which of the two takes each scroll. The page can scroll at most 700 − 400 =
 * 300 px, and the list 5000 − 400 = 4600 px.
 */
package com.media.soltara.slideshow.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page scrolls first down to its end; on the way up the list scrolls back first. */
@RunWith(RobolectricTestRunner.class)
public class CustomNestedScrollViewTest {

    @Test
    public void pageAndListHandOffVerticalScrolls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomNestedScrollView page = new CustomNestedScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        View header = new View(activity);
        // The header height sets the page's range: 300 + 400 px of content in a 400 px page leaves
        // 300 px to scroll.
        content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // 50 rows of 100 px give the list far more content than its 400 px height, so it
                // can scroll both ways during the test.
                return 50;
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        page.addView(content);
        activity.setContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        // Runs the posted layout pass, so the views have their measured heights before any scroll
        // is tried.
        shadowOf(Looper.getMainLooper()).idle();

        // Dragging up the list: the page takes the scroll until it reaches its end.
        int[] consumed = new int[2];
        list.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        // A positive dy moves the content up. 120 fits inside the page's remaining 300 px, so the
        // page consumes all of it and the list gets none.
        list.dispatchNestedPreScroll(0, 120, consumed, null, ViewCompat.TYPE_TOUCH);
        assertEquals(120, consumed[1]);
        assertEquals(120, page.getScrollY());

        // The list scrolled down: dragging down moves the list first, the page stays.
        list.scrollBy(0, 250);
        // A fresh array, since dispatchNestedPreScroll writes into the one it is given and the old
        // one still holds 120.
        consumed = new int[2];
        list.dispatchNestedPreScroll(0, -50, consumed, null, ViewCompat.TYPE_TOUCH);
        // The list is 250 px down and can still scroll up, so the page passes the −50 on
        // untouched.
        assertEquals(0, consumed[1]);
        assertEquals(120, page.getScrollY());

        // Back at the list's top, the page scrolls back down.
        list.scrollToPosition(0);
        // scrollToPosition takes effect on the next layout, which idling runs; only then is the
        // list really at its top.
        shadowOf(Looper.getMainLooper()).idle();
        list.dispatchNestedPreScroll(0, -50, consumed, null, ViewCompat.TYPE_TOUCH);
        // With the list at its top the page takes the whole −50: 120 − 50 = 70.
        assertEquals(70, page.getScrollY());
    }
}
