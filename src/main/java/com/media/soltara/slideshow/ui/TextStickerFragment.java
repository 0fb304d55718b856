/*
 * Editing panel for a text sticker, with three tabs: time range, font, and border color.
 * newInstance sets the caller's values and listener. setupViews clamps the end time, then builds a
 * pager whose adapter receives each tab's events and passes them to the caller through an internal
 * listener, which also records time changes here. Apply and back report to the caller, restore the
 * host activity's preview or editor layout, and close through the base goBack. applyTimeAndColor
 * pushes new values into the time and color pages once they exist, finding them by their pager
 * tags.
 */
package com.media.soltara.slideshow.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.media.soltara.slideshow.editor.VideoEditorActivity;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import app.BorderColorFragment;
import app.ColorSelectListener;
import app.media.FontFragment;

public class TextStickerFragment extends BaseFragment {

    private TextEditListener listener;
    private long totalDuration;
    private long startTime;
    private long endTime;
    private boolean fromEditor;
    private int borderColor;
    /**
     * Icons indexed by tab position; setupViews reads one icon per tab, so a tab without an icon
     * here would throw an index error.
     */
    private int[] tabIcons = {
            R.drawable.ic_clock,
            R.drawable.ic_font_text,
            R.drawable.ic_background
    };

    /**
     * The values and listener are kept only in fields, not in an arguments bundle. Every callback
     * uses the listener without a null check.
     */
    public static TextStickerFragment newInstance(long totalDuration,
                                                  long startTime,
                                                  long endTime,
                                                  int borderColor,
                                                  boolean fromEditor,
                                                  TextEditListener listener) {
        TextStickerFragment fragment = new TextStickerFragment();
        fragment.listener = listener;
        fragment.totalDuration = totalDuration;
        fragment.startTime = startTime;
        fragment.endTime = endTime;
        fragment.borderColor = borderColor;
        fragment.fromEditor = fromEditor;
        return fragment;
    }

    // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
    private Fragment getPageFragment(int index) {
        // Example: with a pager id of V, the color tab is found under "android:switcher:V:2".
        // Returns null until the adapter has created that page.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /**
     * Reports the range last recorded by onTimeChanged, or the one given at creation, and restores
     * the host layout. It then calls the base goBack directly, skipping this class's goBack, so
     * onClose is not sent.
     */
    private void onApplyClicked(View v) {
        listener.onApply(startTime, endTime, fromEditor);
        if (requireActivity() instanceof PreviewActivity) {
            ((PreviewActivity) requireActivity()).showDurationLayout();
        } else if (requireActivity() instanceof VideoEditorActivity) {
            ((VideoEditorActivity) requireActivity()).restoreMenuAndDuration();
        }
        TextStickerFragment.super.goBack();
    }

    @Override
    protected void setupViews(View view) {
        // Example: an end time of 5000 with a total of 4000 becomes 4000 before the time tab is
        // built.
        if (endTime > totalDuration) {
            endTime = totalDuration;
        }

        ViewPager viewPager = view.findViewById(R.id.view_pager);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        // Passes page events on to the caller; only time changes are also stored here, so a later
        // apply uses them. Apply and close come from this fragment, not from the pages.
        TextEditListener internalListener = new TextEditListener() {
            @Override
            public void onFontChanged(Typeface typeface, int color) {
                listener.onFontChanged(typeface, color);
            }

            @Override
            public void onApply(long startTime, long endTime, boolean fromEditor) {
                //not implemented
            }

            @Override
            public void onTimeChanged(long startTime, long endTime, boolean fromEditor) {
                TextStickerFragment.this.startTime = startTime;
                TextStickerFragment.this.endTime = endTime;
                listener.onTimeChanged(startTime, endTime, fromEditor);
            }

            @Override
            public void onClose(boolean restoreImage) {
                //not implemented
            }

            @Override
            public void onColorChanged(int foregroundColor) {
                listener.onColorChanged(foregroundColor);
            }
        };
        viewPager.setAdapter(new StickerPagerAdapter(getChildFragmentManager(), internalListener));
        // A limit of 2 keeps all three pages alive, so getPageFragment can find any of them from
        // any tab.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(tabIcons[i]);
        }
        view.findViewById(R.id.btn_apply).setOnClickListener(this::onApplyClicked);
    }

    @Override
    public void closeFragment(boolean isEdit) {
        goBack();
    }

    @Override
    public void goBack() {
        // restoreImage is true only when the panel was not opened from the editor.
        listener.onClose(!fromEditor);
        if (requireActivity() instanceof PreviewActivity) {
            ((PreviewActivity) requireActivity()).showDurationLayout();
        } else if (requireActivity() instanceof VideoEditorActivity) {
            ((VideoEditorActivity) requireActivity()).restoreMenuAndDuration();
        }

        TextStickerFragment.super.goBack();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_text_sticker, container, false);
    }

    /**
     * Each page is updated only if it has been created; if the time page does not exist yet, the
     * stored start and end times stay unchanged as well.
     */
    public void applyTimeAndColor(long startTime, long endTime, int color) {
        Fragment fragment = getPageFragment(StickerPagerAdapter.TAB_TIME);
        if (fragment instanceof StickerDurationFragment) {
            this.startTime = startTime;
            this.endTime = endTime;
            ((StickerDurationFragment) fragment).setRange(startTime, endTime);
        }

        fragment = getPageFragment(StickerPagerAdapter.TAB_BACKGROUND);
        if (fragment instanceof BorderColorFragment) {
            ((BorderColorFragment) fragment).setBorderColor(color);
        }
    }

    public interface TextEditListener {
        void onFontChanged(Typeface typeface, int color);

        void onApply(long startTime, long endTime, boolean fromEditor);

        void onTimeChanged(long startTime, long endTime, boolean fromEditor);

        void onClose(boolean restoreImage);

        void onColorChanged(int foregroundColor);

    }

    /**
     * Creates the three tab pages and acts as their listener, passing font, color and duration
     * events to the internal listener; applied and sound events are ignored.
     */
    class StickerPagerAdapter extends FragmentPagerAdapter
            implements FontFragment.FontListener,
            ColorSelectListener,
            StickerDurationFragment.DurationChangeListener {

        static final int TAB_COUNT = 3;
        static final int TAB_TIME = 0;
        static final int TAB_FONT = 1;
        static final int TAB_BACKGROUND = 2;
        private TextEditListener listener = null;

        StickerPagerAdapter(FragmentManager fm, TextEditListener listener) {
            super(fm);
            this.listener = listener;
        }

        @Override
        public void onFontChanged(Typeface typeface, int fontResId) {
            listener.onFontChanged(typeface, fontResId);
        }

        @Override
        public void onColorSelected(int color) {
            listener.onColorChanged(color);
        }

        @Override
        public void onDurationChanged(long startTime, long endTime, boolean isInit) {
            // The page's isInit value is passed in the fromEditor position of onTimeChanged.
            listener.onTimeChanged(startTime, endTime, isInit);
        }

        @Override
        public void onDurationApplied(long startTime, long endTime, boolean isInit) {
            //not implemented
        }

        @Override
        public void onSoundToggled(boolean turnOn) {
            //not implemented
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_TIME:
                    // The time page takes this fragment's field values at the moment the page is
                    // first created.
                    return StickerDurationFragment.newInstance(totalDuration,
                            startTime, endTime, fromEditor, true, this);
                case TAB_FONT:
                    return new FontFragment().withListener(this);
                case TAB_BACKGROUND:
                    Fragment fragment = new BorderColorFragment().withListener(this);
                    Bundle bundle = new Bundle();
                    // The border tab starts from the caller's border color and offers a
                    // transparent choice.
                    bundle.putInt("EXTRA_PREV_BORDER_COLOR", borderColor);
                    bundle.putBoolean("EXTRA_HAS_TRANSPARENT_COLOR", true);
                    fragment.setArguments(bundle);
                    return fragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }
}
