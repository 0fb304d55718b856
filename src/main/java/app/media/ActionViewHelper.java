package app.media;

import android.view.MenuItem;
import android.view.View;

/**
 * The action view of a toolbar menu item (the SearchView of the "search" items).
 */
public class ActionViewHelper {

    public static View getActionView(MenuItem item) {
        return item.getActionView();
    }
}
