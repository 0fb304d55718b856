/*
 * Hosts a two-tab pager of video and photo lists under a toolbar whose menu switches between a
 * search group and a selection group. Search text, sort choices, select-all, delete and back
 * presses are forwarded to the list fragment on the current page. That fragment is found by the
 * tag FragmentPagerAdapter gives it, and a page that has not been created yet yields null and is
 * skipped. Counts the lists report go to setSelectionCount, which swaps the menu groups and the
 * title. Turning pages clears the selection and filter on the page being left and collapses the
 * search view.
 */
package com.media.soltara.slideshow.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bsoft.core.BannerAdLoader;
import com.google.android.material.tabs.TabLayout;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import app.media.VideoItem;

/**
 * The view fields below are assigned in setupViews and setupToolbar and read directly by later
 * methods, so setupViews has to run before onResume or any listener fires.
 */
public class StudioFragment extends BaseFragment {

    private SearchView searchView;
    private Toolbar toolbar;
    private ViewPager viewPager;
    /**
     * The toolbar's inflated menu, kept so the sort item and the select and search groups can be
     * toggled.
     */
    private Menu menu;

    public static StudioFragment newInstance() {
        return new StudioFragment();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_studio, container, false);
    }

    @Override
    protected void setupViews(View view) {
        setupToolbar(view);

        // The banner loads only when the application-wide adsEnabled flag is set.
        if (MyApplication.adsEnabled) {
            BannerAdLoader.attach(requireActivity(), view.findViewById(R.id.layout_ad_banner))
                    .setAdUnitId(getString(R.string.ad_banner_id))
                    .load();
        }

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);

        // Uses the child fragment manager, so the pages belong to this fragment and
        // getPageFragment must search that same manager.
        StudioPagerAdapter adapter = new StudioPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With two pages the other page is the one just left: selecting 0 gives 1, and
                // selecting 1 gives 0.
                int fallbackPage = (position == 0) ? 1 : 0;
                Fragment fallback = getPageFragment(fallbackPage);

                // The title is reset only if the left page actually had a selection; its filter is
                // emptied so it shows the full list when revisited.
                if (fallback instanceof VideoListFragment) {
                    VideoListFragment vfrag = (VideoListFragment) fallback;
                    if (vfrag.clearSelection()) setSelectionCount(0);
                    vfrag.onFilterChanged("");
                }
                if (fallback instanceof PhotoListFragment) {
                    PhotoListFragment pfrag = (PhotoListFragment) fallback;
                    if (pfrag.clearSelection()) setSelectionCount(0);
                    pfrag.onFilterChanged("");
                }

                // Puts the toolbar back in the browse state the same way goBack does, so the new
                // page starts with search collapsed and sort visible.
                clearSearchFocus();
                searchView.onActionViewCollapsed();
                menu.findItem(R.id.action_sort).setVisible(true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Called after setAdapter, so the tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        AnalyticsTracker.logEvent("on_screen_studio");
    }

    private Fragment getPageFragment(int index) {
        // Rebuilds FragmentPagerAdapter's default tag from the pager id and the position; it
        // returns null for a page the adapter has not created.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    private void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClick);
        toolbar.inflateMenu(R.menu.menu_studio);

        menu = toolbar.getMenu();

        // Starts in the search state with the studio title; this needs menu to be assigned just
        // above.
        setSelectionCount(0);

        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);

        // ── Setup SearchView ──────────────────────────────────────────
        MenuItem searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        // Both text changes and submits forward the query, so the list filters while the user
        // types; returning true marks each event handled.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                applyQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return true;
            }
        });
        searchView.setOnSearchClickListener(this::onSearchOpened);
        searchView.setOnCloseListener(this::onSearchClosed);
    }

    /**
     * Drops search focus, then applies goBack's priority order.
     */
    private void onBackClick(View view) {
        searchView.clearFocus();
        goBack();
    }
    private void onSearchOpened(View v) {
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    /**
     * Returning false lets SearchView run its default close behaviour after the sort item is shown
     * again.
     */
    private boolean onSearchClosed() {
        menu.findItem(R.id.action_sort).setVisible(true);
        return false;
    }

    // ── Search ────────────────────────────────────────────────────────

    /**
     * Dispatches query to whichever tab list is currently visible.
     */
    private void applyQuery(String newText) {
        // Only the visible page receives the query; the other page keeps its filter until
        // onPageSelected resets it.
        Fragment current = getPageFragment(viewPager.getCurrentItem());
        if (current instanceof VideoListFragment) {
            ((VideoListFragment) current).applySearch(newText);
        }
        if (current instanceof PhotoListFragment) {
            ((PhotoListFragment) current).applySearch(newText);
        }
    }

    // ── Menu ──────────────────────────────────────────────────────────

    private boolean onMenuItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every case that breaks, including delete and select-all, continues to the re-sort below.
        // action_sort returns false and leaves the item to default handling, and action_search
        // returns true without a refresh. Ids not listed also reach the re-sort.
        switch (id) {
            case R.id.action_delete_all:
                showDeleteConfirm();
                break;

            case R.id.action_select_all: {
                syncSelectionCount();
                break;
            }

            case R.id.menu_sort_by_title_az:
                // Sort settings live in static VideoItem fields shared by every list. sortBy is
                // 0 for title and 1 for time. sortOrder is 0 for ascending and 1 for descending.
                VideoItem.sortBy = 0;
                VideoItem.sortOrder = 0;
                break;
            case R.id.menu_sort_by_title_za:
                VideoItem.sortBy = 0;
                VideoItem.sortOrder = 1;
                break;
            case R.id.menu_sort_by_time_asc:
                VideoItem.sortBy = 1;
                VideoItem.sortOrder = 0;
                break;
            case R.id.menu_sort_by_time_desc:
                VideoItem.sortBy = 1;
                VideoItem.sortOrder = 1;
                break;
            case R.id.action_sort: {
                return false;
            }
            case R.id.action_search: {
                return true;
            }
        }

        // Video pages re-sort through sortAndRefresh and photo pages through applySortOrder.
        // Example: choosing title Z-A sets sortBy 0 and sortOrder 1, then the current page
        // re-sorts.
        Fragment current = getPageFragment(viewPager.getCurrentItem());
        if (current instanceof VideoListFragment) {
            ((VideoListFragment) current).sortAndRefresh();
        }
        if (current instanceof PhotoListFragment) {
            ((PhotoListFragment) current).applySortOrder();
        }

        return false;
    }

    private void syncSelectionCount() {
        Fragment current = getPageFragment(viewPager.getCurrentItem());
        if (current instanceof VideoListFragment) {
            VideoListFragment frag = (VideoListFragment) current;
            // Whatever toggleSelectAll returns becomes the toolbar count, so a result of 0
            // switches back to the search group.
            setSelectionCount(frag.toggleSelectAll());
        }
        if (current instanceof PhotoListFragment) {
            PhotoListFragment frag = (PhotoListFragment) current;
            setSelectionCount(frag.toggleSelectAll());
        }
    }

    private void showDeleteConfirm() {
        // Page 1 gets the photo wording; any other index, including 0, gets the video wording.
        int messageRes = viewPager.getCurrentItem() == StudioPagerAdapter.PAGE_PHOTO
                ? R.string.confirm_delete_photos
                : R.string.confirm_delete_videos;
        // The negative button has no listener, so cancelling only dismisses the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(requireActivity(),R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok ,this::onDeleteConfirmed)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void onDeleteConfirmed(DialogInterface d, int w) {
        // Either page deletes only its selection. The toolbar then returns to the search group.
        deleteSelectedOnCurrentPage();
        setSelectionCount(0);
    }

    // ── Back press ────────────────────────────────────────────────────

    @Override
    protected void goBack() {
        // current is null when the page is not created, which leaves both flags false and goes
        // straight to the search check.
        Fragment current = getPageFragment(viewPager.getCurrentItem());
        boolean isVideoPage = current instanceof VideoListFragment;
        boolean isPhotoPage = current instanceof PhotoListFragment;

        // Priority 1: if in selection mode, deselect all
        if (isVideoPage && ((VideoListFragment) current).clearSelection()) {
            // A cleared selection consumes the back press, so search and default handling wait for
            // a later press.
            setSelectionCount(0);
            return;
        }
        if (isPhotoPage && ((PhotoListFragment) current).clearSelection()) {
            setSelectionCount(0);
            return;
        }
        // Priority 2: reset the search view and the list filter
        if (!searchView.isIconified()) {
            // isIconified is false here, meaning search was expanded. Collapsing it also restores
            // the sort item and empties the current list's filter.
            searchView.onActionViewCollapsed();
            menu.findItem(R.id.action_sort).setVisible(true);
            if (isVideoPage) ((VideoListFragment) current).onFilterChanged("");
            if (isPhotoPage) ((PhotoListFragment) current).onFilterChanged("");
            return;
        }
        // Otherwise, default back handling
        super.goBack();
    }

    // ── Public helpers ────────────────────────────────────────────────

    /** Shows the selection menu group with the count as title, or the search group when nothing is selected. */
    public void setSelectionCount(int count) {
        // Example: a count of 5 shows the select group and titles the toolbar "5"; 0 or a negative
        // count restores the search group and the studio title.
        if (count > 0) {
            menu.setGroupVisible(R.id.group_select, true);
            menu.setGroupVisible(R.id.group_search, false);
            toolbar.setTitle(String.valueOf(count));
        } else {
            menu.setGroupVisible(R.id.group_select, false);
            menu.setGroupVisible(R.id.group_search, true);
            toolbar.setTitle(R.string.studio);
        }
    }

    /**
     * Only the current page's fragment deletes; the other page is untouched.
     */
    private void deleteSelectedOnCurrentPage() {
        Fragment current = getPageFragment(viewPager.getCurrentItem());
        if (current instanceof VideoListFragment) {
            ((VideoListFragment) current).deleteSelected();
        }
        if (current instanceof PhotoListFragment) {
            ((PhotoListFragment) current).deleteSelected();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the fragment resumes, so searchView must already be set by setupToolbar.
        searchView.clearFocus();
    }

    public void clearSearchFocus() {
        searchView.clearFocus();
    }

    // ── Pager Adapter ─────────────────────────────────────────────────

    private class StudioPagerAdapter extends FragmentPagerAdapter {

        /**
         * Page indices are also the positions used in the tag that getPageFragment builds.
         */
        static final int PAGE_VIDEO = 0;
        static final int PAGE_PHOTO = 1;
        static final int PAGE_COUNT = 2;

        StudioPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Returns null for any position outside the two pages.
            switch (position) {
                case PAGE_VIDEO:
                    return getString(R.string.video);
                case PAGE_PHOTO:
                    return getString(R.string.photo);
                default:
                    return null;
            }
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment under the page's tag.
            // The null default is not reached because getCount limits positions to 0 and 1.
            switch (position) {
                case PAGE_VIDEO:
                    return new VideoListFragment();
                case PAGE_PHOTO:
                    return new PhotoListFragment();
                default:
                    return null;
            }
        }
    }
}
