/*
 * Hosts two tabs of DraftListFragment pages, drafting and completed, under a toolbar whose title
 * and selection menu group follow how many drafts are selected on the visible page. The toolbar
 * menu, back navigation and page switches all reach the pages through getPageFragment, which finds
 * them in the child fragment manager by the tag the pager adapter gives them. updateSelectionTitle
 * shows the count and the selection group when the count is positive, and the screen title
 * otherwise. On creation it copies default music and a default video frame from raw resources to
 * their folders on a worker thread.
 */
package com.media.soltara.slideshow.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bsoft.core.BannerAdLoader;
import com.google.android.material.tabs.TabLayout;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.MediaUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

public class DraftTabsFragment extends BaseFragment {
    /**
     * Set in setupViews; updateSelectionTitle uses them, so it must not run before setupViews.
     */
    private Menu menu;
    private Toolbar toolbar;
    private ViewPager viewPager;

    private void onNavigationClick(View view) {
        goBack();
    }

    /**
     * Returns true only for the two handled actions, telling the toolbar the click was consumed.
     */
    private boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_all:
                deleteAll();
                return true;

            case R.id.action_select_all:
                selectAll();
                return true;
        }
        return false;
    }

    /**
     * Delegates to the visible page, which shows its own confirmation; nothing happens if that
     * page is not created yet.
     */
    private void deleteAll() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof DraftListFragment) {
            ((DraftListFragment) fragment).showDeleteConfirmation();
        }
    }

    private Fragment getCurrentFragment() {
        return getPageFragment(viewPager.getCurrentItem());
    }

    // Pages added by the pager adapter are tagged "android:switcher:<container id>:<position>"
    private Fragment getPageFragment(int position) {
        // Returns null when the page has not been created yet; callers' instanceof checks are
        // false for null, so they then do nothing.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private void selectAll() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof DraftListFragment) {
            // toggleSelectAll returns the new selection count, which drives the title; 0 restores
            // the normal title.
            updateSelectionTitle(((DraftListFragment) fragment).toggleSelectAll());
        }
    }

    @Override
    protected void setupViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        toolbar.inflateMenu(R.menu.menu_draft);
        menu = toolbar.getMenu();
        // Starts with no selection, hiding the select group and showing the drafts title.
        updateSelectionTitle(0);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        if (MyApplication.adsEnabled) {
            FrameLayout bannerContainer = view.findViewById(R.id.layout_ad_banner);
            BannerAdLoader.with(requireActivity(), bannerContainer)
                    .setAdUnitId(getString(R.string.ad_banner_id))
                    .load();
        }

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With two pages the other page is 1 when position is 0 and 0 otherwise; the page
                // being left is asked to leave selection mode, and when it reports handling that,
                // the title is reset.
                int otherPage = position == 0 ? 1 : 0;
                Fragment fragment = getPageFragment(otherPage);
                if (fragment instanceof DraftListFragment) {
                    if (((DraftListFragment) fragment).handleBackPressed()) {
                        updateSelectionTitle(0);
                    }
                }
            }
        });

        // Uses the child fragment manager, the same one getPageFragment searches.
        DraftPagerAdapter adapter = new DraftPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        // Tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * Back first gives the visible page a chance to leave selection mode; only when the page does
     * not handle it does the screen close through the base class.
     */
    @Override
    protected void goBack() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof DraftListFragment) {
            if (((DraftListFragment) fragment).handleBackPressed()) {
                updateSelectionTitle(0);
                return;
            }
        }
        super.goBack();
    }

    /**
     * Clears the completed tab through its page; does nothing if that page was never created.
     */
    void deleteCompletedDrafts() {
        Fragment page = getPageFragment(DraftPagerAdapter.TAB_COMPLETED);
        if (page instanceof DraftListFragment) {
            ((DraftListFragment) page).deleteAll();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The copies run on a pool thread to keep file I/O off the main thread; target
                // file names are fixed.
                MediaUtils.copyRawResource(requireContext(), R.raw.music_default, MediaUtils.getMusicFolderPath(), "Default music.mp3");
                MediaUtils.copyRawResource(requireContext(), R.raw.video_frame_default, MediaUtils.getVideoFrameFolderPath(), "Default Video Frame.mp4");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Logged once per fragment creation, not per view creation.
        AnalyticsTracker.logEvent("on_screen_draft");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_draft, container, false);
    }

    private class DraftPagerAdapter extends FragmentPagerAdapter {

        /**
         * TAB_COUNT must match the positions handled in getItem and getPageTitle.
         */
        static final int TAB_DRAFTING = 0;
        static final int TAB_COMPLETED = 1;
        static final int TAB_COUNT = 2;

        DraftPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_DRAFTING:
                    return getString(R.string.drafting);
                case TAB_COMPLETED:
                    return getString(R.string.completed);
                default:
                    return null;
            }
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_DRAFTING:
                    // Both tabs use the same page class; the flag is true only for the completed
                    // tab.
                    return DraftListFragment.newInstance(false);
                case TAB_COMPLETED:
                    return DraftListFragment.newInstance(true);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }

    /**
     * A count above 0 shows the select group and the count as title, for example 3 gives the title
     * "3"; 0 or less hides the group and shows the drafts title.
     */
    void updateSelectionTitle(int count) {
        if (count > 0) {
            menu.setGroupVisible(R.id.group_select, true);
            toolbar.setTitle(String.valueOf(count));
        } else {
            menu.setGroupVisible(R.id.group_select, false);
            toolbar.setTitle(R.string.my_drafts);
        }
    }

}
