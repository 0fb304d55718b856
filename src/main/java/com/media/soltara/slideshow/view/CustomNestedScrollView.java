/*
 * Lets a RecyclerView nested inside this scroll view pass vertical scrolls and flings to the
 * parent first. The parent moves itself and swallows the motion while it can still scroll down, or
 * when the list is at its top and the gesture goes up; otherwise the default NestedScrollView
 * handling runs. Both callbacks assume the nested child is a RecyclerView with a
 * LinearLayoutManager.
 */
package com.media.soltara.slideshow.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Extends NestedScrollView in order to allow a RecyclerView to be nested within it without losing
 * any nested-scrolling behavior.
 */
public class CustomNestedScrollView extends NestedScrollView {


    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        final RecyclerView childRecyclerView = (RecyclerView) target;

        // Despite the variable's name, a true result makes the parent fling. Negative velocity
        // means upward and positive means downward.
        final boolean shouldScrollChild = velocityY < 0 && isAtTop(childRecyclerView)
                || velocityY > 0 && !isAtBottom(CustomNestedScrollView.this);
        if (shouldScrollChild) {
            fling((int) velocityY);
            // Returning true marks the fling as consumed, so the RecyclerView does not fling
            // itself.
            return true;
        }

        return super.onNestedPreFling(target, velocityX, velocityY);
    }


    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        final RecyclerView childRecyclerView = (RecyclerView) target;

        // Allow the child to fully scroll up before scrolling the parent.
        final boolean shouldScrollChild = dy < 0 && isAtTop(childRecyclerView)
                || dy > 0 && !isAtBottom(CustomNestedScrollView.this);
        // The full dy goes to the parent and is recorded in consumed[1], leaving nothing for the
        // child. For example, a dy of 40 while the parent can still scroll down moves the parent
        // 40 px.
        if (shouldScrollChild) {
            scrollBy(0, dy);
            consumed[1] = dy;
            return;
        }

        // Delegate to default behaviour
        super.onNestedPreScroll(target, dx, dy, consumed, type);
    }

    public CustomNestedScrollView(@NonNull Context context) {
        super(context);
    }

    public CustomNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static boolean isAtTop(RecyclerView recyclerView) {
        final LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        // True only when item 0 is the first visible item and its top edge sits at 0.
        return layoutManager.findFirstVisibleItemPosition() == 0
                && layoutManager.findViewByPosition(0).getTop() == 0;
    }

    private static boolean isAtBottom(NestedScrollView scrollView) {
        // Checks downward scrolling, so this is true once the parent has reached its end.
        return !scrollView.canScrollVertically(1);
    }



}
