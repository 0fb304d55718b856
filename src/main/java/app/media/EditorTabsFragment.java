/*
 * Hosts the editor's tab strip and stacks five pane fragments in R.id.fragment_container of the
 * activity's fragment manager. It shows one pane at a time with hide and show transactions instead
 * of replacing fragments. onViewCreated loads filter names and builds four icon tabs, then calls
 * createFragments, which adds the panes and shows the first. Tab callbacks and the public show
 * methods go through selectTab, which keeps currentTab as the one shown pane. Pane callbacks are
 * passed on, sometimes with an argument dropped, to the optional EditorListener, and host calls
 * such as setAdjustValue are passed into the panes.
 */
package app.media;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;

public class EditorTabsFragment extends BaseFragment implements View.OnClickListener, TabLayout.OnTabSelectedListener,
        FontFragment.Listener, AdjustFragment.Listener, TextFragment.Listener, ListFragment.Listener, StickerFragment.Listener {
    /**
     * Tab ids used by selectTab and setTabVisible. TAB_LIST to TAB_TEXT also match TabLayout
     * positions 0 to 3. TAB_STICKER has no tab of its own and is reached only through
     * onStickerTabClicked.
     */
    public static final int TAB_LIST = 0;
    public static final int TAB_FILTER = 1;
    public static final int TAB_ADJUST = 2;
    public static final int TAB_TEXT = 3;
    public static final int TAB_STICKER = 4;
    private TabLayout tabLayout;
    /**
     * Four icons give four tabs in this order, so position 0 carries ic_tab_filter and position 1
     * carries ic_tab_list.
     */
    private int[] tabIcons = {R.drawable.ic_tab_filter, R.drawable.ic_tab_list, R.drawable.ic_tab_adjust, R.drawable.ic_tab_text};
    /**
     * The activity's support fragment manager, null until createFragments runs; every pane
     * transaction goes through it.
     */
    private FragmentManager fragmentManager;
    /**
     * -1 means no pane has been shown yet, which makes selectTab hide every pane rather than only
     * the previous one.
     */
    private int currentTab = -1;
    /**
     * Every relay checks this for null, so pane events are dropped until setListener is called.
     */
    private EditorListener listener = null;
    /**
     * Cleared only by hideEditor and set again whenever onTabSelected accepts a position. While it
     * is true, onTabReselected does nothing.
     */
    private boolean tabSwitchAllowed = true;
    private ImageView editButton;

    private EditorFragment listFragment;
    private EditorFragment filterFragment;
    private EditorFragment adjustFragment;
    private EditorFragment textFragment;
    private EditorFragment stickerFragment;

    /**
     * Set only by newInstance and handed to AdjustFragment.newInstance in createFragments.
     */
    private int pageId;

    /**
     * Null until loadFilterNames runs; while it is null, createFragments builds no list pane and
     * listFragment stays null.
     */
    private ArrayList<String> filterNames = null;

    /**
     * Each call commits its own transaction, so panes are queued in call order and all of them
     * stay in the container afterwards.
     */
    private void addFragment(FragmentManager manager, Fragment fragment) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }

    /**
     * Example: the first selectTab(TAB_LIST), with currentTab at -1, hides all five panes and then
     * shows filterFragment. A later selectTab(TAB_TEXT) hides only filterFragment and shows
     * textFragment. No check is made that tab differs from currentTab.
     */
    private void selectTab(int tab) {
        if (currentTab == -1) {
            hideAllFragments();
        } else {
            setTabVisible(currentTab, false);
        }

        setTabVisible(tab, true);
        currentTab = tab;
    }

    /**
     * Null panes, such as listFragment when no filter names were loaded, are skipped by
     * removeFragment.
     */
    private void hideAllFragments() {
        removeFragment(fragmentManager, filterFragment);
        removeFragment(fragmentManager, listFragment);
        removeFragment(fragmentManager, adjustFragment);
        removeFragment(fragmentManager, textFragment);
        removeFragment(fragmentManager, stickerFragment);
    }

    /**
     * Hides rather than removes, so the fragment stays added with its state and can be shown again
     * without being re-added.
     */
    private void removeFragment(FragmentManager manager, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        manager.beginTransaction()
                .hide(fragment)
                .commit();
    }

    private void clearBackStack(FragmentManager manager) {
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the matching entry is popped
        // together with everything above it.
        manager.popBackStack(R.id.fragment_container, 1);
    }

    public static EditorTabsFragment newInstance(int pageId) {
        EditorTabsFragment editorTabsFragment = new EditorTabsFragment();
        editorTabsFragment.pageId = pageId;
        return editorTabsFragment;
    }

    /**
     * Maps tab ids to panes: TAB_LIST to filterFragment, which is a FontFragment, TAB_FILTER to
     * listFragment, and the other three by name. Any other id, including -1, matches no case and
     * does nothing.
     */
    private void setTabVisible(int tabId, boolean shown) {
        switch (tabId) {
            case TAB_LIST:
                setFragmentShown(filterFragment, shown);
                break;
            case TAB_FILTER:
                setFragmentShown(listFragment, shown);
                break;
            case TAB_ADJUST:
                setFragmentShown(adjustFragment, shown);
                break;
            case TAB_TEXT:
                setFragmentShown(textFragment, shown);
                break;
            case TAB_STICKER:
                setFragmentShown(stickerFragment, shown);
                break;
        }
    }

    private Fragment findFragment(FragmentManager manager) {
        return manager.findFragmentById(R.id.fragment_container);
    }

    /**
     * A null or empty result only shows a toast. An empty but non-null list still leads
     * createFragments to build the list pane.
     */
    private void loadFilterNames() {
        filterNames = FilterLoader.getFilterNames();
        if (filterNames == null || filterNames.size() <= 0) {
            Toast.makeText(getContext(), getString(R.string.no_filters), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs editButton, tabLayout and the inherited activity field to be set first. Each tab's
     * custom view is the inflated tab_icon view, with the icon set as its background.
     */
    private void setupTabs() {
        editButton.setOnClickListener(this);

        for (int iconRes : tabIcons) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View iconView = inflater.inflate(R.layout.tab_item, null).findViewById(R.id.tab_icon);
            iconView.setBackgroundResource(iconRes);
            tabLayout.addTab(tabLayout.newTab().setCustomView(iconView));
        }
        // Registered after the tabs are added, so the automatic selection of the first added tab
        // does not reach onTabSelected; createFragments shows the first pane itself.
        tabLayout.addOnTabSelectedListener(this);
    }

    private int backStackEntryCount(FragmentManager manager) {
        return manager.getBackStackEntryCount();
    }

    private void attachFragment(FragmentManager manager, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        manager.beginTransaction()
                .show(fragment)
                .commit();
    }

    private void setFragmentShown(Fragment fragment, boolean shown) {
        if (shown) {
            attachFragment(fragmentManager, fragment);
        } else {
            removeFragment(fragmentManager, fragment);
        }
    }

    @Override
    public void onFilterRequested() {
        if (listener != null) {
            listener.onFilterRequested();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Only positions 0 to 3 proceed. Accepting one sets tabSwitchAllowed again, which makes
        // later onTabReselected calls return early. For TAB_ADJUST the listener hears about it before the
        // fragment is shown.
        int position = tab.getPosition();
        boolean proceed = false;

        switch (position) {
            case TAB_LIST:
            case TAB_FILTER:
            case TAB_TEXT:
                proceed = true;
                break;
            case TAB_ADJUST:
                proceed = true;
                if (listener != null) {
                    listener.onAdjustTabSelected();
                }
                break;
        }

        if (proceed) {
            tabSwitchAllowed = true;
            selectTab(position);
        }
    }

    // Shows the tab's fragment again only after hideEditor() has disabled tab switching.
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (tabSwitchAllowed) {
            return;
        }

        int position = tab.getPosition();
        boolean proceed = false;

        // These four positions cover every tab that setupTabs adds.
        switch (position) {
            case TAB_LIST:
            case TAB_FILTER:
            case TAB_ADJUST:
            case TAB_TEXT:
                proceed = true;
                break;
        }

        if (proceed) {
            selectTab(position);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) { }

    /**
     * Goes through selectTab without moving the TabLayout selection, so the highlighted tab and
     * the shown pane can differ afterwards.
     */
    public void showListTab() {
        selectTab(TAB_LIST);
    }

    public void createFragments() {
        fragmentManager = activity.getSupportFragmentManager();
        filterFragment = new FontFragment().setListener(this);
        adjustFragment = AdjustFragment.newInstance(pageId).setListener(this);
        textFragment = new TextFragment().setListener(this);
        stickerFragment = new StickerFragment().setListener(this);

        // Any back stack on the activity's manager is cleared before the new panes are added.
        if (backStackEntryCount(fragmentManager) > 0) {
            clearBackStack(fragmentManager);
        }

        // listFragment is created only here, and only when filter names were loaded; it is added
        // before the other panes.
        if (filterNames != null) {
            listFragment = new ListFragment().setListener(this);
            ((ListFragment) listFragment).setFilterNames(filterNames);
            addFragment(fragmentManager, listFragment);
        }

        addFragment(fragmentManager, filterFragment);
        addFragment(fragmentManager, adjustFragment);
        addFragment(fragmentManager, textFragment);
        addFragment(fragmentManager, stickerFragment);

        // Committed after all the adds, so its hide and show transactions are queued behind them.
        selectTab(TAB_LIST);
    }

    @Override
    public void onSeekStart(int tag) {
        if (listener != null) {
            listener.onSeekStart(tag);
        }
    }

    /**
     * Does nothing before createFragments has built the panes. The cast holds because
     * adjustFragment is only ever assigned an AdjustFragment.
     */
    public void setAdjustValue(int value) {
        if (adjustFragment == null) {
            return;
        }
        ((AdjustFragment) adjustFragment).setValue(value);
    }

    @Override
    public void onAdjustChanged(int type) {
        if (listener != null) {
            listener.onAdjustChanged(type);
        }
    }

    @Override
    public void onTextChanged(String str) {
        if (listener != null) {
            listener.onTextChanged(str);
        }
    }

    @Override
    public void onStickerSelected(int body) {
        if (listener != null) {
            listener.onStickerSelected(body);
        }
    }

    /**
     * True after onStickerTabClicked until selectTab or showTextTab changes currentTab.
     */
    public boolean isStickerTab() {
        return currentTab == TAB_STICKER;
    }

    /**
     * The font id is not passed on; the host receives only the typeface.
     */
    @Override
    public void onFontSelected(Typeface face, int id) {
        if (listener != null) {
            listener.onFontSelected(face);
        }
    }

    @Override
    public void onColorChanged(int color) {
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }

    @Override
    public void onOpacityChanged(int alpha) {
        if (listener != null) {
            listener.onOpacityChanged(alpha);
        }
    }

    @Override
    public void onSizeChanged(int textSize) {
        if (listener != null) {
            listener.onSizeChanged(textSize);
        }
    }

    @Override
    public void onShadowChanged(int shadowSize) {
        if (listener != null) {
            listener.onShadowChanged(shadowSize);
        }
    }

    /**
     * limit is not used. The pane is switched before the host is told, so during onStickerTabShown
     * currentTab is already TAB_STICKER.
     */
    @Override
    public void onStickerTabClicked(int limit) {
        selectTab(TAB_STICKER);

        if (listener != null) {
            listener.onStickerTabShown();
        }
    }

    @Override
    public void onListCleared() {
        if (listener != null) {
            listener.onListCleared();
        }
    }

    public void setStickerIndex(int stickerIndex) {
        if (stickerFragment == null) {
            return;
        }
        ((StickerFragment) stickerFragment).setStickerIndex(stickerIndex);
    }

    @Override
    public void onBrushSizeChanged(int useDynamicColor) {
        if (listener != null) {
            listener.onBrushSizeChanged(useDynamicColor);
        }
    }

    @Override
    public void onFilterSelected(int layoutId) {
        if (listener != null) {
            listener.onFilterSelected(layoutId);
        }
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public EditorTabsFragment setListener(EditorListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onBorderChanged(int type) {
        if (listener != null) {
            listener.onBorderChanged(type);
        }
    }

    /**
     * Bypasses selectTab: only the sticker pane is hidden, whatever currentTab was, before the
     * text pane is shown and currentTab becomes TAB_TEXT.
     */
    public void showTextTab() {
        setFragmentShown(stickerFragment, false);
        setFragmentShown(textFragment, true);
        currentTab = TAB_TEXT;
    }

    /**
     * Clears tabSwitchAllowed first so that onTabReselected can re-show a tab afterwards. This uses
     * getFragmentManager() rather than the activity manager held in fragmentManager.
     */
    public void hideEditor() {
        tabSwitchAllowed = false;
        // With currentTab still at -1 this hides nothing.
        setTabVisible(currentTab, false);
        getFragmentManager().popBackStack();
    }

    @Override
    public void onRotationChanged(int animVector) {
        if (listener != null) {
            listener.onRotationChanged(animVector);
        }
    }

    @Override
    public void onTextTabClosed() {
        if (listener != null) {
            listener.onTextTabClosed();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the edit button is handled. The fragment tagged ImageEditorFragment is looked up in
        // getFragmentManager(), not in fragmentManager, and hidden with custom enter, exit,
        // pop-enter and pop-exit animations.
        if (v.getId() == R.id.edit_button) {
            Fragment imageEditor = getFragmentManager().findFragmentByTag("ImageEditorFragment");
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim,
                    R.anim.pop_enter_anim, R.anim.pop_exit_anim);
            transaction.hide(imageEditor);
            transaction.commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mImageId = 4;
        return inflater.inflate(R.layout.fragment_editor_tabs, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editButton = view.findViewById(R.id.edit_button);
        tabLayout = view.findViewById(R.id.tab_layout);
        // Order matters: setupTabs uses the views found above, and filterNames must be filled
        // before createFragments decides whether to build the list pane.
        loadFilterNames();
        setupTabs();
        createFragments();
    }

    /**
     * Like setAdjustValue, this is ignored until createFragments has run.
     */
    public void setAdjustProgress(int progress) {
        if (adjustFragment == null) {
            return;
        }
        ((AdjustFragment) adjustFragment).setProgress(progress);
    }

    @Override
    public void onFilterIntensityChanged(int intensity) {
        if (listener != null) {
            listener.onFilterIntensityChanged(intensity);
        }
    }

    /**
     * What the host hears from the panes.
     */
    public interface EditorListener {
        void onFilterRequested();

        /**
         * Sent from onTabSelected for the adjust tab, before its pane is shown.
         */
        void onAdjustTabSelected();

        void onSeekStart(int tag);

        void onAdjustChanged(int value);

        void onTextChanged(String text);

        void onStickerSelected(int index);

        /**
         * Receives only the typeface; the font id from the pane is dropped.
         */
        void onFontSelected(Typeface typeface);

        void onColorChanged(int color);

        void onOpacityChanged(int alpha);

        void onSizeChanged(int size);

        void onShadowChanged(int size);

        /**
         * Sent after the sticker pane has been shown and currentTab set to TAB_STICKER.
         */
        void onStickerTabShown();

        void onListCleared();

        void onBrushSizeChanged(int size);

        void onFilterSelected(int position);

        void onBorderChanged(int width);

        void onRotationChanged(int degrees);

        void onTextTabClosed();

        void onFilterIntensityChanged(int intensity);
    }
}
