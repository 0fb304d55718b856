/*
 * Lets the user browse device videos grouped by folder and opens VideoEditorActivity with the
 * chosen video's path and title. A background task fills the folder list, reusing the static
 * MediaUtils.videoFolders cache when it is non-empty, and shows the first folder's videos. Picking
 * a folder replaces the contents of the shared videoList and hides the folder list. Whether the
 * folder list is visible decides where search and sort act: on folders while it shows, on videos
 * otherwise. Back steps from a folder's videos to the folder list, then closes an open search,
 * then leaves the screen.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.editor.VideoEditorActivity;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media.FolderAdapter;
import media.FolderItem;
import app.media.VideoAdapter;
import app.media.VideoItem;

public class SelectVideoFragment extends BaseFragment
        implements VideoAdapter.OnVideoClickListener, FolderAdapter.OnFolderClickListener {

    private VideoAdapter videoAdapter;
    /**
     * This list is handed to VideoAdapter in setupViews and afterwards only changed in place
     * (clear, addAll, sort), never reassigned; playVideo indexes into it by adapter position.
     */
    private List<VideoItem> videoList;
    private RecyclerView videoRecyclerView;
    private Toolbar toolbar;
    private SearchView searchView;
    private RecyclerView folderRecyclerView;
    private FolderAdapter folderAdapter;
    /**
     * The same list object is given to FolderAdapter; LoadFoldersTask appends to it and the sort
     * actions reorder it in place.
     */
    private List<FolderItem> folders = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView emptyText;
    private ImageView folderArrow;
    private TextView folderName;
    private Menu menu;
    /**
     * When true, the folder list starts hidden, and back from the video list leaves the screen
     * instead of reopening the folders.
     */
    private boolean hideFolderList = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_video, container, false);
    }

    @Override
    public void playVideo(int position) {
        // The path and title at the same position are sent as the "video_path" and "video_title"
        // extras.
        String videoPath = videoList.get(position).path;
        Intent proceedIntent = new Intent(getContext(), VideoEditorActivity.class);
        proceedIntent.putExtra("video_path", videoPath);
        proceedIntent.putExtra("video_title", videoList.get(position).title);
        startActivity(proceedIntent);
    }

    private void onToolbarNavigationClick(View view) {
        goBack();
    }

    @Override
    protected void goBack() {
        // With hideFolderList false and the folder list hidden, back takes the else branch and
        // reopens the folders. With hideFolderList true, back never reopens the folder list.
        if (folderRecyclerView.getVisibility() == View.VISIBLE || hideFolderList) {
            // Folder list shown or disabled: close an open search, otherwise
            // leave the screen
            searchView.clearFocus();
            if (searchView.isIconified()) {
                AnalyticsTracker.logEvent("video_editor_select_pic_exit");
                super.goBack();
            } else {
                searchView.onActionViewCollapsed();
                // An empty query resets the folder filter so every folder is listed again once the
                // search closes.
                folderAdapter.filter("");
                // onSearchOpened hid the sort action, so collapsing the search here has to show it
                // again.
                menu.findItem(R.id.action_sort).setVisible(true);
            }
        } else {
            // Back from a folder's videos returns to the folder list
            folderRecyclerView.setVisibility(View.VISIBLE);
            folderArrow.setImageResource(R.drawable.ic_arrow_drop_up);
            searchView.clearFocus();
            folderAdapter.filter("");
            menu.findItem(R.id.action_sort).setVisible(true);
            // The search is collapsed only if it is expanded, so back from the videos also closes
            // an open search box.
            if (!searchView.isIconified()) {
                searchView.onActionViewCollapsed();
            }
        }
    }

    public static SelectVideoFragment newInstance() {
        return new SelectVideoFragment();
    }

    private void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onToolbarNavigationClick);
        toolbar.inflateMenu(R.menu.menu_select_picture);
        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);

        menu = toolbar.getMenu();
        menu.findItem(R.id.action_clear).setVisible(false);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The search item's action view is cast to the androidx SearchView, so the menu resource
        // must declare that class for this item.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Both submit and every text change send the query to whichever list is on screen: the
        // videos when the folder list is hidden, the folders otherwise. Returning true marks the
        // event as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (folderRecyclerView.getVisibility() != View.VISIBLE) {
                    videoAdapter.filter(s);
                } else {
                    folderAdapter.filter(s);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (folderRecyclerView.getVisibility() != View.VISIBLE) {
                    videoAdapter.filter(s);
                } else {
                    folderAdapter.filter(s);
                }
                return true;
            }
        });

        searchView.setOnSearchClickListener(this::onSearchOpened);
        searchView.setOnCloseListener(this::onSearchClosed);
    }

    private void onSearchOpened(View view) {
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    private boolean onSearchClosed() {
        menu.findItem(R.id.action_sort).setVisible(true);
        // Returning false leaves the SearchView's default close behaviour in place.
        return false;
    }

    /**
     * Tapping the toolbar title flips the folder list between shown and gone, and the arrow points
     * up while the list is open.
     */
    private void toggleFolderList(View view) {
        if (folderRecyclerView.getVisibility() != View.VISIBLE) {
            folderRecyclerView.setVisibility(View.VISIBLE);
            folderArrow.setImageResource(R.drawable.ic_arrow_drop_up);
        } else {
            folderRecyclerView.setVisibility(View.GONE);
            folderArrow.setImageResource(R.drawable.ic_arrow_drop_down);
        }
    }

    /**
     * As an inner class, the task reads and writes the fragment's fields directly in
     * onPostExecute, so those fields must be set before it starts.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadFoldersTask extends AsyncTask<Void, Void, List<FolderItem>> {

        @Override
        protected List<FolderItem> doInBackground(Void... voids) {
            // Folders are scanned only while the static cache is empty. An empty scan result
            // leaves it empty, so the next run scans again.
            if (MediaUtils.videoFolders.isEmpty()) {
                MediaUtils.videoFolders = MediaUtils.loadVideoFolders(requireContext());
            }
            return MediaUtils.videoFolders;
        }

        @Override
        protected void onPostExecute(List<FolderItem> list) {
            // The loaded entries are appended to folders, the list FolderAdapter was built with,
            // and the same result is also passed to updateFolders.
            folders.addAll(list);
            folderAdapter.updateFolders(list);
            progressBar.setVisibility(View.GONE);
            // With no folders the progress bar still hides, but the video list stays empty.
            if (folders.isEmpty()) {
                return;
            }
            folderAdapter.notifyDataSetChanged();
            videoList.clear();
            // The first folder's videos are shown at start, matching the folder that sorting keeps
            // pinned at the top.
            videoList.addAll(folders.get(0).videos);
            videoAdapter.setAllVideos(videoList);
            videoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setupViews(View view) {
        // This value is read first because it sets the folder list's starting visibility further
        // down.
        hideFolderList = RemoteConfigHelper.isDisplayVideoFront();
        setupToolbar(view);
        folderName = view.findViewById(R.id.folder_name);
        folderArrow = view.findViewById(R.id.ic_arrow_folder);
        View folderFrame = view.findViewById(R.id.toolbar_title);
        folderFrame.setOnClickListener(this::toggleFolderList);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.text_no_item);

        // The adapter is built over the still-empty folders list; LoadFoldersTask fills it after
        // the views exist.
        folderAdapter = new FolderAdapter(requireContext(), folders, this);
        folderRecyclerView = view.findViewById(R.id.rv_folders);
        folderRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        folderRecyclerView.setAdapter(folderAdapter);
        folderRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Scrolling either list clears focus from the search box, which dismisses its
                // input.
                searchView.clearFocus(); // Remove focus here
            }
        });

        videoList = new ArrayList<>();
        videoAdapter = new VideoAdapter(requireContext(), videoList, false, this);
        videoRecyclerView = view.findViewById(R.id.recycler_view);
        videoRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        videoRecyclerView.setAdapter(videoAdapter);
        videoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                searchView.clearFocus(); // Remove focus here
            }
        });

        if (hideFolderList) {
            folderRecyclerView.setVisibility(View.GONE);
            folderArrow.setImageResource(R.drawable.ic_arrow_drop_down);
        }

        // The thread-pool executor lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor. It starts last because onPostExecute uses
        // every adapter and view set up above.
        new LoadFoldersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AnalyticsTracker.logEvent("video_editor_select_video");
    }

    @Override
    public void onFolderSelected(FolderItem folderItem) {
        videoList.clear();
        videoList.addAll(folderItem.videos);
        videoAdapter.setAllVideos(videoList);
        videoAdapter.notifyDataSetChanged();
        // Hiding the folder list also switches search and sort over to the video list.
        folderRecyclerView.setVisibility(View.GONE);
        videoRecyclerView.scrollToPosition(0);
        folderName.setText(folderItem.name);
        folderArrow.setImageResource(R.drawable.ic_arrow_drop_down);
        searchView.clearFocus();
        // The search is collapsed even if it was not open, so the new folder always starts
        // unfiltered at the search box.
        searchView.onActionViewCollapsed();
        menu.findItem(R.id.action_sort).setVisible(true);
    }

    @Override
    public void onSelectionChanged(int selectedCount) {

    }

    @Override
    public void showItemMenu(View v, int position) {

    }

    // Sort field: 1 = time, 0 = title; sort order: 0 = ascending, 1 = descending.
    // The first folder entry stays pinned at the top.
    private boolean onMenuItemSelected(MenuItem item) {
        // For example, Z-A on the folder list with folders [First, Beach, Zoo]: First is removed,
        // [Beach, Zoo] is sorted to [Zoo, Beach], and First is put back, giving [First, Zoo,
        // Beach].
        switch (item.getItemId()) {
            case R.id.menu_sort_by_time_asc:
                if (folderRecyclerView.getVisibility() != View.VISIBLE) {
                    // Videos are ordered by the static VideoItem.sortBy and sortOrder set just
                    // before a natural-order sort.
                    VideoItem.sortBy = 1;
                    VideoItem.sortOrder = 0;
                    sortVideoList();
                } else if (!folders.isEmpty()) {
                    // The isEmpty check above keeps remove(0) from throwing before the load
                    // finishes or when no folders were found.
                    FolderItem folderItem = folders.remove(0);
                    Collections.sort(folders,
                            new FolderItem.FolderComparator(1, 0));
                    folders.add(0, folderItem);
                    folderAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.menu_sort_by_time_desc:
                if (folderRecyclerView.getVisibility() != View.VISIBLE) {
                    VideoItem.sortBy = 1;
                    VideoItem.sortOrder = 1;
                    sortVideoList();
                } else if (!folders.isEmpty()) {
                    FolderItem folderItem = folders.remove(0);
                    Collections.sort(folders,
                            new FolderItem.FolderComparator(1, 1));
                    folders.add(0, folderItem);
                    folderAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.menu_sort_by_title_az:
                if (folderRecyclerView.getVisibility() != View.VISIBLE) {
                    VideoItem.sortBy = 0;
                    VideoItem.sortOrder = 0;
                    sortVideoList();
                } else if (!folders.isEmpty()) {
                    FolderItem folderItem = folders.remove(0);
                    Collections.sort(folders,
                            new FolderItem.FolderComparator(0, 0));
                    folders.add(0, folderItem);
                    folderAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.menu_sort_by_title_za:
                if (folderRecyclerView.getVisibility() != View.VISIBLE) {
                    VideoItem.sortBy = 0;
                    VideoItem.sortOrder = 1;
                    sortVideoList();
                } else if (!folders.isEmpty()) {
                    FolderItem folderItem = folders.remove(0);
                    Collections.sort(folders,
                            new FolderItem.FolderComparator(0, 1));
                    folders.add(0, folderItem);
                    folderAdapter.notifyDataSetChanged();
                }
                break;
        }
        // The selection is reported as not consumed for every item.
        return false;
    }

    private void sortVideoList() {
        // VideoItem's natural order reads the static sortBy and sortOrder, which keep their values
        // after this call and also apply to any later natural-order sort of VideoItem. The list is
        // reordered in place, so the adapter's backing list changes with it.
        Collections.sort(videoList);
        videoAdapter.notifyDataSetChanged();
    }
}
