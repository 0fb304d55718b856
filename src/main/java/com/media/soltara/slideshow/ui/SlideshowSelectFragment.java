/*
 * Lets the user pick images from device folders, either to build a slideshow or to hand one image
 * to an editor. setupViews reads the arguments and wires up the toolbar, the folder list and the
 * image grid, plus a bottom sheet of chosen images in slideshow mode. It then starts
 * LoadImagesTask, which fills the folder list and shows the first folder's images. Choosing a
 * folder refills the shared images list, and choosing an image either adds it to selectedImages or
 * passes its path on. The title, the back handling and the menu switch between the folder list and
 * the grid, and onNextClick turns the selection into slides or returns it to the host activity.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.AdManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.media.soltara.slideshow.TransitionRegistry;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.AppConstants;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.mivitro.core.Slide;
import com.mivitro.core.SlideManager;

import app.media.FolderAdapter;
import media.FolderItem;
import app.media.ImageDragCallback;
import media.ImageGridAdapter;
import media.SelectedImageAdapter;
import app.media.ImageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the listener for all three adapters: folder taps, image taps, and delete or drag events
 * from the selected-images sheet. The fragment owns the lists that those adapters display.
 */
public class SlideshowSelectFragment extends BaseFragment implements ImageGridAdapter.OnImageClickListener,
        FolderAdapter.OnFolderClickListener, SelectedImageAdapter.OnSelectedImageListener {

    /**
     * Must be implemented by the host activity when imagePosition is not -1. onNextClick casts
     * requireActivity() to it, so any other host throws ClassCastException. It receives the
     * fragment's own selectedImages list object.
     */
    public interface OnImagesSelectedListener {
        void onImagesSelected(List<ImageItem> selectedImages);
    }

    /**
     * Used only in editor mode, where it receives the path of the single image the user tapped
     * instead of the screen opening BlurImageFragment.
     */
    public interface OnImagePickListener {
        void onImagePicked(String imagePath);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_images, container, false);
    }

    /**
     * Stores the mode, the target position and the video-frame flag in the arguments so that
     * setupViews can read them back. A position of -1 starts a new slideshow in onNextClick.
     */
    public static SlideshowSelectFragment newInstance(int type, int position, boolean hasFrame) {
        SlideshowSelectFragment fragment = new SlideshowSelectFragment();
        Bundle args = new Bundle();
        args.putInt(SELECT_TYPE, type);
        args.putInt("image_position", position);
        args.putBoolean("has_video_frame", hasFrame);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets no has_video_frame argument, so setupViews reads it as false. The listener goes in a
     * field, not in the bundle.
     */
    public static SlideshowSelectFragment newInstanceWithListener(int type, int position, OnImagePickListener listener) {
        SlideshowSelectFragment fragment = new SlideshowSelectFragment();
        Bundle args = new Bundle();
        args.putInt(SELECT_TYPE, type);
        args.putInt("image_position", position);
        fragment.setArguments(args);
        fragment.pickListener = listener;
        return fragment;
    }

    /**
     * Every folder found by LoadImagesTask. Index 0 is kept in place by the sort actions.
     */
    private List<FolderItem> folders = new ArrayList<>();
    /**
     * Contents of the folder now shown in the grid. imageAdapter was built on this same list, so
     * it is refilled in place with clear and addAll rather than replaced.
     */
    private List<ImageItem> images = new ArrayList<>();
    /**
     * Chosen images in slideshow order. The same ImageItem may appear more than once, once for
     * each time it was tapped.
     */
    private List<ImageItem> selectedImages = new ArrayList<>();
    private FolderAdapter folderAdapter;
    private ImageGridAdapter imageAdapter;
    private SelectedImageAdapter selectedAdapter;
    private ItemTouchHelper itemTouchHelper;
    private ImageView arrowView;
    private BottomSheetBehavior bottomSheetBehavior;
    private TextView imageCountView;
    private Menu menu;
    private ImageView folderArrow;
    private TextView folderNameView;
    private Toolbar toolbar;
    private SearchView searchView;
    private RecyclerView folderList;
    private RecyclerView imageList;
    private ProgressBar progressBar;
    /**
     * Starts at the app-wide cap and is lowered in setupViews by the number of slides that already
     * exist.
     */
    private int maxSelectCount = AppConstants.MAX_ITEM_COUNT;
    /**
     * A value of -1 means a new slideshow is being built. Any other value sends the selection back
     * to the host activity.
     */
    private int imagePosition = 0;
    private int selectType;
    private static final String SELECT_TYPE = "select_type";
    static final int TYPE_SLIDESHOW = 0;
    static final int TYPE_EDITOR = 1;
    private OnImagePickListener pickListener;
    private boolean hasVideoFrame = false;
    private boolean hideFolderList = false;

    @SuppressLint({"StaticFieldLeak", "SetTextI18n"})
    @Override
    protected void setupViews(View view) {
        // This copies the bundled default music and video frame into place on the pool executor,
        // so it runs alongside the image scan. The context is taken here, as the screen may be gone
        // before the copy ends.
        Context context = requireContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MediaUtils.copyRawResource(context, R.raw.music_default, MediaUtils.getMusicFolderPath(),
                        "Default music.mp3");

                MediaUtils.copyRawResource(context, R.raw.video_frame_default, MediaUtils.getVideoFrameFolderPath(),
                        "Default Video Frame.mp4");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // When this is true the screen starts on the image grid instead of the folder list, and
        // goBack treats the grid as the top level.
        this.hideFolderList = RemoteConfigHelper.isDisplayImageFront();

        // getArguments() is read without a null check, so the fragment must be created through one
        // of the two factory methods.
        selectType = getArguments().getInt(SELECT_TYPE);
        imagePosition = getArguments().getInt("image_position");
        hasVideoFrame = getArguments().getBoolean("has_video_frame", false);
        setupToolbar(view);
        progressBar = view.findViewById(R.id.progress_bar);
        folderNameView = view.findViewById(R.id.folder_name);
        folderArrow = view.findViewById(R.id.ic_arrow_folder);
        View titleLayout = view.findViewById(R.id.toolbar_title);
        titleLayout.setOnClickListener(this::toggleFolderList);
        folderAdapter = new FolderAdapter(requireContext(), folders, this);
        folderList = view.findViewById(R.id.rv_folders);
        folderList.setLayoutManager(new LinearLayoutManager(requireContext()));
        folderList.setAdapter(folderAdapter);
        folderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll of the folder list takes focus away from the search field.
                searchView.clearFocus();
            }
        });
        imageAdapter = new ImageGridAdapter(requireContext(), images, this);
        imageList = view.findViewById(R.id.rv_images);
        // The image grid has three columns. The selected-images sheet further down uses four.
        imageList.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        imageList.setAdapter(imageAdapter);

        // With hideFolderList the screen starts on the image grid with the folder list hidden, so
        // the menu is set up for the grid.
        if (hideFolderList) {
            folderList.setVisibility(View.GONE);
            folderArrow.setImageResource(R.drawable.ic_arrow_drop_down);
            // menu is already set here because setupToolbar ran first. Clear is offered only in
            // slideshow mode, since only that mode keeps a selection.
            menu.findItem(R.id.action_clear).setVisible(selectType == TYPE_SLIDESHOW);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_sort).setVisible(false);
        }

        TextView pressHoldText = view.findViewById(R.id.text_press_hold);
        pressHoldText.setText(getString(R.string.press) + " & " + getString(R.string.hold_to_move));

        View bottomSheetLayout = view.findViewById(R.id.bottom_sheet);
        // Editor mode picks a single image, so it has no bottom sheet, no count and no limit.
        // bottomSheetBehavior, selectedAdapter and itemTouchHelper therefore stay null in that
        // mode, and every later use of them is guarded by the mode or only reachable in slideshow
        // mode.
        if (selectType == TYPE_EDITOR) {
            bottomSheetLayout.setVisibility(View.GONE);
        } else {
            // Limits this session to the room left. For example, a cap of N with 5 slides already
            // in SlideManager leaves N - 5 picks.
            maxSelectCount -= SlideManager.getInstance().size();
            selectedAdapter = new SelectedImageAdapter(requireContext(), selectedImages, this);
            RecyclerView selectedList = view.findViewById(R.id.rv_images_selected);
            selectedList.setLayoutManager(new GridLayoutManager(requireContext(), 4));
            selectedList.setAdapter(selectedAdapter);
            // Connects drag-to-reorder on the sheet. onStartDrag passes the adapter's drag
            // requests to this helper.
            ImageDragCallback dragCallback = new ImageDragCallback(selectedAdapter);
            itemTouchHelper = new ItemTouchHelper(dragCallback);
            itemTouchHelper.attachToRecyclerView(selectedList);
            View btnNext = view.findViewById(R.id.btn_next);
            btnNext.setOnClickListener(this::onNextClick);
            imageCountView = view.findViewById(R.id.image_count);
            updateImageCount(0);
            arrowView = view.findViewById(R.id.ic_arrow);
            arrowView.setOnClickListener(this::toggleBottomSheet);
            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The collapsed sheet takes a third of the screen height, for example 640 px on a 1920
            // px display. The same value becomes the bottom margin of layout_image below, so the
            // last grid row is not hidden behind the sheet.
            int peekHeight = metrics.heightPixels / 3;
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
            bottomSheetBehavior.setPeekHeight(peekHeight);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheetView, int newState) {
                    // Every state other than collapsed, including dragging and settling, shows the
                    // arrow turned over.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        arrowView.setRotation(0);
                    } else {
                        arrowView.setRotation(180);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
            // -1 is MATCH_PARENT for both width and height. Only the bottom margin changes.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
            layoutParams.setMargins(0, 0, 0, peekHeight);
            view.findViewById(R.id.layout_image).setLayoutParams(layoutParams);
        }
        // Started only after the adapters and progressBar exist, because onPostExecute writes to
        // them.
        new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The analytics event depends on whether the slideshow will use a video frame. Editor mode
        // logs nothing here.
        if (selectType == TYPE_SLIDESHOW) {
            if (hasVideoFrame) {
                AnalyticsTracker.logEvent("video_frame_select_picture");
            } else {
                AnalyticsTracker.logEvent("slideshow_select_picture");
            }
        }
    }

    /**
     * Shows either the folder list or the grid. Search and sort apply only to the folder list, and
     * clear applies only to the grid in slideshow mode. onFolderSelected and goBack set the same
     * three items the same way.
     */
    private void toggleFolderList(View view) {
        if (folderList.getVisibility() != View.VISIBLE) {
            folderList.setVisibility(View.VISIBLE);
            folderArrow.setImageResource(R.drawable.ic_arrow_drop_up);
            menu.findItem(R.id.action_clear).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_sort).setVisible(true);
        } else {
            folderList.setVisibility(View.GONE);
            folderArrow.setImageResource(R.drawable.ic_arrow_drop_down);
            menu.findItem(R.id.action_clear).setVisible(selectType == TYPE_SLIDESHOW);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_sort).setVisible(false);
        }
    }

    private void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // The menu must be inflated before setupViews touches menu, so setupToolbar is called
        // first.
        toolbar.inflateMenu(R.menu.menu_select_picture);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        menu = toolbar.getMenu();
        menu.findItem(R.id.action_clear).setVisible(false);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Submit and every keystroke both send the text to the folder filter, so results update
        // live.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearchQueryChanged(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchQueryChanged(newText);
                return true;
            }
        });
        searchView.setOnSearchClickListener(this::onSearchClick);
        searchView.setOnCloseListener(this::onSearchClosed);
    }

    private void onNavigationClick(View view) {
        goBack();
    }

    private boolean onMenuItemClick(MenuItem item) {
        // The first folder stays on top; only the rest is sorted.
        switch (item.getItemId()) {
            // Resets the counter on each selected item before the list is emptied. Without this,
            // the grid would keep showing marks on images that are no longer selected.
            case R.id.action_clear:
                Iterator<ImageItem> selectedIterator = selectedImages.iterator();
                while (selectedIterator.hasNext()) {
                    ImageItem info = selectedIterator.next();
                    info.selectCount = 0;
                }
                selectedImages.clear();
                selectedAdapter.refresh();
                updateImageCount(0);
                imageAdapter.refresh();
                break;
            case R.id.menu_sort_by_title_az:
                // Before the folders have loaded there is nothing to sort. The first comparator
                // argument picks the key (title or time) and the second picks the direction, as
                // paired in the menu ids.
                if (folders.isEmpty()) break;
                FolderItem defaultItem = folders.remove(0);
                Collections.sort(folders, new FolderItem.FolderComparator(0, 0));
                folders.add(0, defaultItem);
                folderAdapter.refresh();
                break;
            case R.id.menu_sort_by_title_za:
                if (folders.isEmpty()) break;
                defaultItem = folders.remove(0);
                Collections.sort(folders, new FolderItem.FolderComparator(0, 1));
                folders.add(0, defaultItem);
                folderAdapter.refresh();
                break;
            case R.id.menu_sort_by_time_asc:
                if (folders.isEmpty()) break;
                defaultItem = folders.remove(0);
                Collections.sort(folders, new FolderItem.FolderComparator(1, 0));
                folders.add(0, defaultItem);
                folderAdapter.refresh();
                break;
            case R.id.menu_sort_by_time_desc:
                if (folders.isEmpty()) break;
                defaultItem = folders.remove(0);
                Collections.sort(folders, new FolderItem.FolderComparator(1, 1));
                folders.add(0, defaultItem);
                folderAdapter.refresh();
                break;
        }
        return false;
    }

    /**
     * Sort is hidden while the search field is open and shown again when it closes.
     */
    private void onSearchClick(View view) {
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    private boolean onSearchClosed() {
        menu.findItem(R.id.action_sort).setVisible(true);
        // Returning false lets SearchView run its default close behaviour as well.
        return false;
    }

    private void onSearchQueryChanged(String newText) {
        folderAdapter.filter(newText);
    }

    /**
     * Shows "count/max" inside a font-color tag, followed by the pictures label. For example, 3
     * picked out of a remaining 20 reads "3/20 pictures".
     */
    private void updateImageCount(int count) {
        imageCountView.setText(Html.fromHtml("<font color=#ab36e1>" + count + "/" + maxSelectCount
                + "</font> " + requireContext().getString(R.string.pictures)));
    }

    /**
     * Any state other than collapsed, such as dragging, is treated as open and collapses.
     */
    private void toggleBottomSheet(View view) {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private void onNextClick(View view) {
        if (selectedImages.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.msg_not_select_image), Toast.LENGTH_SHORT).show();
            return;
        }
        // A new slideshow (imagePosition -1) needs at least two images. Adding images to an
        // existing one accepts a single image.
        if (imagePosition == -1 && selectedImages.size() < 2) {
            Toast.makeText(requireContext(), getString(R.string.msg_not_enough_image), Toast.LENGTH_SHORT).show();
            return;
        }
        if (imagePosition == -1) {
            // Transitions are loaded before the loop, because randomTransition draws from them for
            // each slide.
            MediaUtils.cleanupCaches();
            TransitionRegistry.loadTransitions();
            int duration = PreferenceStore.getTransitionDuration(requireContext());
            MediaUtils.isTransitionUnlocked(requireContext());
            // Each selected entry becomes one slide, in sheet order. An image picked twice yields
            // two slides. Every slide gets the duration saved in preferences and its own random
            // transition, limited by whether transitions are unlocked.
            for (ImageItem item : selectedImages) {
                SlideManager.getInstance().add(new Slide(item.path, duration,
                        TransitionRegistry.randomTransition(MediaUtils.isTransitionUnlocked(requireContext()))));
            }
            if (hasVideoFrame) {
                AnalyticsTracker.logEvent("video_frame_select_pic_next");
            } else {
                AnalyticsTracker.logEvent("slideshow_select_pic_next");
            }
            Intent intent = new Intent(requireContext(), PreviewActivity.class);
            intent.putExtra("has_video_frame", hasVideoFrame);
            startActivity(intent);
            requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            ((OnImagesSelectedListener) requireActivity()).onImagesSelected(selectedImages);
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDelete(int position) {
        // Positions outside the list are ignored.
        if (position >= 0 && position < selectedImages.size()) {
            ImageItem removed = selectedImages.remove(position);
            // Decremented rather than set to 0, because the same image may still be in the list at
            // another position.
            removed.selectCount--;
            selectedAdapter.removeItem(position);
            updateImageCount(selectedImages.size());
            // The grid only shows a selection mark while it is visible. Every grid entry with the
            // same id is redrawn so each copy loses its mark.
            if (folderList.getVisibility() != View.VISIBLE) {
                for (int i = 0; i < images.size(); i++) {
                    ImageItem currentImage = images.get(i);
                    if (removed.id == currentImage.id) {
                        imageAdapter.updateItem(i);
                    }
                }
            }
        }
    }

    @Override
    public void onAddImage(int position) {
        // An image whose loadFailed flag is set is refused with an error toast, in both modes.
        if (images.get(position).loadFailed) {
            Toast.makeText(requireContext(), R.string.msg_image_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Editor mode picks one image and returns at once, without touching selectedImages or
        // selectCount.
        if (selectType == TYPE_EDITOR) {
            if (pickListener != null) {
                pickListener.onImagePicked(images.get(position).path);
            } else {
                // With no listener, the picked image opens BlurImageFragment in main_layout. It
                // goes on the back stack so back returns to this grid.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out,
                                R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.main_layout, BlurImageFragment.newInstance(images.get(position).path))
                        .addToBackStack(null)
                        .commit();
            }
            return;
        }
        // maxSelectCount is the room left after existing slides. Duplicates count toward it.
        if (selectedImages.size() >= maxSelectCount) {
            Toast.makeText(requireContext(), R.string.msg_cannot_select_more_picture, Toast.LENGTH_SHORT).show();
            return;
        }
        ImageItem selectedInfo = images.get(position);
        // selectCount counts how many times this image sits in selectedImages. It goes up here, down
        // in onDelete and back to 0 on clear or exit, so the same image can be picked more than
        // once.
        selectedInfo.selectCount++;
        imageAdapter.updateItem(position);
        selectedImages.add(selectedInfo);
        // The new item is always appended, so the adapter is told about the last index only.
        selectedAdapter.addItem(selectedImages.size() - 1);
        updateImageCount(selectedImages.size());
    }

    @Override
    public void onFolderSelected(FolderItem folder) {
        // Copies into the existing list that imageAdapter holds rather than assigning a new one.
        images.clear();
        images.addAll(folder.images);
        imageAdapter.refresh();
        folderList.setVisibility(View.GONE);
        // A newly chosen folder starts at its first image even if the previous folder was
        // scrolled.
        imageList.scrollToPosition(0);
        folderNameView.setText(folder.name);
        searchView.clearFocus();
        // Collapses the search field so it is closed the next time the folder list is shown.
        searchView.onActionViewCollapsed();
        folderArrow.setImageResource(R.drawable.ic_arrow_drop_down);
        menu.findItem(R.id.action_clear).setVisible(selectType == TYPE_SLIDESHOW);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Only reached from the selected-images sheet, which exists only in slideshow mode, where
        // itemTouchHelper is set.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    protected void goBack() {
        // Back works in layers. An expanded sheet collapses first. From the folder list, or from
        // the grid when hideFolderList is set, an open search is closed; otherwise the screen
        // exits. From the grid, back returns to the folder list.
        if (selectType == TYPE_SLIDESHOW &&
                bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }
        // With hideFolderList the grid is the starting view, so back is handled as if the folder
        // list were showing and the screen can exit.
        if (folderList.getVisibility() == View.VISIBLE || hideFolderList) {
            searchView.clearFocus();
            if (!searchView.isIconified()) {
                searchView.onActionViewCollapsed();
                // Clears the filter so the full folder list comes back after the search is closed.
                folderAdapter.filter("");
                menu.findItem(R.id.action_sort).setVisible(true);
            } else {
                if (selectType == TYPE_SLIDESHOW) {
                    if (hasVideoFrame) {
                        AnalyticsTracker.logEvent("video_frame_select_pic_exit");
                    } else {
                        AnalyticsTracker.logEvent("slideshow_select_pic_exit");
                    }
                    // Exiting drops every selection mark so the shared ImageItem objects start
                    // clean next time.
                    Iterator<ImageItem> itemIterator = selectedImages.iterator();
                    while (itemIterator.hasNext()) {
                        ImageItem item = itemIterator.next();
                        item.selectCount = 0;
                    }
                } else if (pickListener != null) {
                    // The editor exit event is logged only when a pick listener is set.
                    AnalyticsTracker.logEvent("photo_editor_select_pic_exit");
                }
                // Reached only once the search field is already closed.
                super.goBack();
            }
        } else {
            // Mirrors the show branch of toggleFolderList.
            folderList.setVisibility(View.VISIBLE);
            folderArrow.setImageResource(R.drawable.ic_arrow_drop_up);
            menu.findItem(R.id.action_clear).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_sort).setVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.clearFocus();
        // Refreshes the folder list once when the premium preference is on and AdManager has
        // pending entries, then clears those entries so the refresh does not repeat.
        if (PreferenceStore.getBooleanValue(requireContext(), "pref_premium", false)
                && AdManager.getInstance().getPendingList().size() > 0) {
            folderAdapter.refresh();
            AdManager.getInstance().clearPending();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadImagesTask extends AsyncTask<Void, Void, List<FolderItem>> {
        @Override
        protected List<FolderItem> doInBackground(Void... voids) {
            // The folders are cached in the static MediaUtils.imageFolders. The device is scanned
            // only when that cache is empty, so later visits reuse the earlier result.
            if (MediaUtils.imageFolders.isEmpty()) {
                MediaUtils.imageFolders = MediaUtils.loadImageFolders(requireContext());
            }
            return MediaUtils.imageFolders;
        }

        @Override
        protected void onPostExecute(List<FolderItem> list) {
            super.onPostExecute(list);
            // folders gets its own copy of the entries, which the sort actions later reorder. The
            // adapter is given the cached list itself.
            folders.clear();
            folders.addAll(list);
            folderAdapter.setFolders(list);
            progressBar.setVisibility(View.GONE);
            // With no folders found, the grid stays empty.
            if (folders.isEmpty()) {
                return;
            }
            folderAdapter.refresh();
            images.clear();
            // The grid opens on the first folder's images, matching index 0, which the sort
            // actions keep in place.
            images.addAll(folders.get(0).images);
            imageAdapter.refresh();
        }
    }
}
