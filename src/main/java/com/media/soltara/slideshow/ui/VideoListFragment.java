/*
 * Shows the saved videos from SlideshowDatabase in a list that is loaded and sorted off the main
 * thread, then offers per-item actions and multi-select deletion. A long-press style popup from
 * the adapter stores the tapped position in selectedPosition, and every menu action reads that
 * stored position. Rename and delete change the file on disk first and update the database and the
 * list only when that succeeds. A parent StudioFragment, when present, drives search, sorting and
 * selection through the public methods and has its search focus cleared on scroll, play and
 * selection changes.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.exoplayer.ExoPlayerActivity;
import com.media.soltara.slideshow.util.FileUriUtils;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media.SlideshowDatabase;
import app.media.VideoAdapter;
import app.media.VideoItem;

public class VideoListFragment extends Fragment implements VideoAdapter.OnVideoClickListener {

    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;

    private List<VideoItem> videoList;
    /**
     * Set by showItemMenu and read later by the menu handlers and renameVideo, so it still refers
     * to the item whose menu was opened.
     */
    private int selectedPosition;

    // Titles may only contain letters, digits, '_', '-' and spaces
    private InputFilter nameFilter = (source, start, end, dest, dstart, dend) -> {
        // Every character of the inserted text is checked. One disallowed character rejects the
        // whole insertion, so pasting "a/b" adds nothing.
        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(source.charAt(i)) &&
                    !Character.toString(source.charAt(i)).equals("_") &&
                    !Character.toString(source.charAt(i)).equals("-") &&
                    !Character.toString(source.charAt(i)).equals(" ")) {
                // Returning an empty string replaces the inserted text with nothing.
                return "";
            }
        }
        // Returning null keeps the input as typed.
        return null;
    };

    private void showDetail(int pos) {
        VideoItem item = videoList.get(pos);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.detail);
        // The duration goes through MediaUtils.formatDuration, while the title and the full path
        // are shown raw.
        builder.setMessage(getString(R.string.title) + ": " + item.title
                + "\n\n"
                + getString(R.string.path) + ":\n" + item.path
                + "\n\n"
                + getString(R.string.duration) + ": " + MediaUtils.formatDuration(item.duration));
        builder.setPositiveButton(android.R.string.ok, null);

        builder.show();
    }

    private boolean handleMenuItem(MenuItem item) {
        // Dispatches on the menu id, always acting on selectedPosition, and returns false in every
        // case.
        switch (item.getItemId()) {
            case R.id.action_delete:
                confirmDelete(selectedPosition);
                break;
            case R.id.action_detail:
                showDetail(selectedPosition);
                break;
            case R.id.action_open_with:
                openWith(selectedPosition);
                break;
            case R.id.action_rename:
                showRenameDialog(selectedPosition);
                break;
            case R.id.action_share:
                shareVideo(selectedPosition);
                break;
        }
        return false;
    }

    private void shareVideo(int pos) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");

        // The file is turned into a shareable Uri by FileUriUtils. The read grant below lets the
        // receiving app open it.
        Uri videoUri = FileUriUtils.getUriForFile(getContext(), new File(videoList.get(pos).path));
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    private void onRenameConfirmed(EditText editText, DialogInterface dialog, int which) {
        // The title is trimmed before the check, so a title of only spaces counts as empty and
        // shows the toast instead of renaming.
        String title = editText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(getActivity(), R.string.msg_title_empty, Toast.LENGTH_SHORT).show();
        } else {
            renameVideo(title);
        }
    }

    private void renameVideo(String title) {
        VideoItem video = videoList.get(selectedPosition);
        String fromPath = video.path;
        // Keeps the parent directory and swaps in the new name plus ".mp4": "/x/Movies/old.mp4"
        // renamed to "trip" becomes "/x/Movies/trip.mp4".
        String toPath = fromPath.substring(0, fromPath.lastIndexOf(File.separator))
                + File.separator
                + title
                + ".mp4";

        // The comparison is case-insensitive and also covers the item's own path, so renaming to
        // the current name, or to "TRIP" when "trip.mp4" is listed, shows msg_title_exist.
        for (VideoItem item : videoList) {
            if (toPath.equalsIgnoreCase(item.path)) {
                Toast.makeText(getActivity(), R.string.msg_title_exist, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        File fileFrom = new File(fromPath);
        File fileTo = new File(toPath);
        if (fileFrom.renameTo(fileTo)) {
            // The old path is captured before video.path is overwritten and passed to updateVideo
            // together with the changed item.
            String videoPath = video.path;
            video.title = title;
            video.path = toPath;
            SlideshowDatabase db = SlideshowDatabase.getInstance(requireActivity());
            db.updateVideo(requireContext(), video, videoPath);

            Toast.makeText(getActivity(), R.string.msg_rename_success, Toast.LENGTH_SHORT).show();
            videoList.set(selectedPosition, video);
            // The title can change the sort order, so the list is re-sorted and fully refreshed
            // instead of updating one row.
            Collections.sort(videoList);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmDelete(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.msg_delete_video);
        // The position is captured now, so the delete acts on the item whose menu was opened, even
        // if selectedPosition changes before the user confirms.
        builder.setPositiveButton(R.string.delete, (dialog, which) -> deleteVideo(position, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }

    private void openWith(int pos) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Same Uri and read-grant pattern as shareVideo, but the system picks a viewer for the
        // "video/mp4" type.
        Uri data = FileUriUtils.getUriForFile(getContext(), new File(videoList.get(pos).path));
        intent.setDataAndType(data, "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);
    }

    private void showRenameDialog(int position) {
        VideoItem item = videoList.get(position);
        View view = View.inflate(requireContext(), R.layout.dialog_edit, null);
        EditText editText = view.findViewById(R.id.edit_text);
        editText.setText(item.title);
        // The cursor is placed at the end and then the whole title is selected, so typing replaces
        // the old name.
        editText.setSelection(item.title.length());
        editText.selectAll();
        // Restricts typing and pasting to the characters nameFilter accepts.
        editText.setFilters(new InputFilter[]{nameFilter});

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.rename);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onRenameConfirmed(editText, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, null);

        Dialog dialog = builder.create();
        // Asks for the keyboard to open with the dialog. It is skipped when the dialog has no
        // window yet.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    private void deleteVideo(int pos, DialogInterface dialog, int which) {
        VideoItem item = videoList.get(pos);
        // A file that no longer exists counts as success, so its database record and list entry
        // are still removed. Only a failed delete of an existing file keeps the item.
        boolean success = true;
        File file = new File(item.path);
        if (file.exists()) {
            success = file.delete();
        }

        if (success) {
            SlideshowDatabase db = SlideshowDatabase.getInstance(requireActivity());
            db.deleteVideo(requireContext(), item);

            adapter.removeItem(item);
            adapter.notifyItemRemoved(pos);
            Toast.makeText(requireContext(), R.string.msg_delete_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(), R.string.msg_delete_failed, Toast.LENGTH_SHORT).show();
        }

        // Checked whatever the outcome, so the empty message appears once the last video is gone.
        if (videoList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void playVideo(int pos) {
        // Clears the parent's search focus before leaving for the player.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof StudioFragment) {
            ((StudioFragment) parentFragment).clearSearchFocus();
        }

        VideoItem video = videoList.get(pos);
        Intent intent = new Intent(requireActivity(), ExoPlayerActivity.class);
        // The player receives the path and title under the "video_path" and "video_title" keys.
        intent.putExtra("video_path", video.path);
        intent.putExtra("video_title", video.title);
        startActivity(intent);
    }

    /**
     * Reads and sorts off the main thread. onPostExecute then fills the list and updates the
     * views on the main thread. requireContext throws if the fragment is detached before the
     * background work starts.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<VideoItem>> {

        @Override
        protected List<VideoItem> doInBackground(Void... voids) {
            SlideshowDatabase db = SlideshowDatabase.getInstance(requireContext());
            List<VideoItem> list = db.getAllVideos();
            Collections.sort(list);

            return list;
        }

        @Override
        protected void onPostExecute(List<VideoItem> list) {
            // videoList is the list the adapter was built on, so it is refilled in place. The
            // loaded list is also handed to setAllVideos.
            videoList.clear();
            videoList.addAll(list);
            adapter.setAllVideos(list);
            progressBar.setVisibility(View.GONE);
            // The empty view is only ever shown here. With items present, the rows are refreshed
            // instead.
            if (videoList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void onFilterChanged(String query) {
        // filter returns the number of matches, and zero matches shows the empty view.
        int count = adapter.filter(query);
        if (count > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void deleteSelected() {
        // With nothing selected this returns before any toast or refresh.
        List<VideoItem> list = adapter.getSelectedItems();

        if (list.isEmpty()) return;

        // For each item the database record is removed, then the file if it exists, then the
        // adapter entry. The file delete's result is not checked, so the entry goes even when the
        // delete returns false.
        for (VideoItem item : list) {
            SlideshowDatabase db = SlideshowDatabase.getInstance(requireActivity());
            db.deleteVideo(requireContext(), item);

            File file = new File(item.path);
            if (file.exists()) {
                file.delete();
            }

            adapter.removeItem(item);
        }

        // One success toast for the whole batch, then the selection is cleared and every row
        // rebound.
        Toast.makeText(requireContext(), R.string.msg_delete_success, Toast.LENGTH_SHORT).show();
        adapter.deselectAll();
        adapter.notifyDataSetChanged();
        if (videoList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void applySearch(String query) {
        // Unlike onFilterChanged, this scrolls to the top before filtering so the first match is
        // visible.
        recyclerView.scrollToPosition(0);
        int count = adapter.filter(query);
        if (count > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when something was selected and has now been cleared, and false when there
     * was nothing to clear.
     */
    boolean clearSelection() {
        if (adapter.getSelectedCount() > 0) {
            adapter.deselectAll();
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public void sortAndRefresh() {
        // Sorts by VideoItem's natural ordering, then saves the static sortBy and sortOrder so
        // onViewCreated restores them next time.
        Collections.sort(videoList);
        adapter.notifyDataSetChanged();

        PreferenceStore.setSortBy(requireContext(), VideoItem.sortBy);
        PreferenceStore.setSortOrder(requireContext(), VideoItem.sortOrder);
    }

    public int toggleSelectAll() {
        // Selects all unless every item is already selected. With 5 items and 3 selected, 3 != 5
        // selects all and returns 5. With all 5 selected, everything is deselected and 0 is
        // returned.
        boolean selected = adapter.getSelectedCount() != videoList.size();
        // Each item's own selected flag is set here, and the adapter's selectAll or deselectAll
        // runs below.
        for (VideoItem video : videoList) {
            video.selected = selected;
        }
        adapter.notifyDataSetChanged();

        if (selected) {
            adapter.selectAll();

            return videoList.size();
        } else {
            adapter.deselectAll();

            return 0;
        }
    }

    @Override
    public void onSelectionChanged(int count) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof StudioFragment) {
            StudioFragment fragment = (StudioFragment) parentFragment;
            fragment.clearSearchFocus();
            // The parent receives the adapter's current selected count, read here rather than
            // taken from the count parameter.
            fragment.setSelectionCount(adapter.getSelectedCount());
        }
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The saved sort settings are loaded into VideoItem's static fields before the load task
        // starts, so the sort in doInBackground uses them.
        VideoItem.sortBy = PreferenceStore.getSortBy(requireContext());
        VideoItem.sortOrder = PreferenceStore.getSortOrder(requireContext());

        progressBar = view.findViewById(R.id.progress_bar);
        emptyView = view.findViewById(R.id.text_no_item);

        // The list is created before the adapter, which is constructed on this same list instance.
        videoList = new ArrayList<>();
        adapter = new VideoAdapter(requireContext(), videoList, true, this);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change drops the parent's search focus.
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof StudioFragment) {
                    ((StudioFragment) parentFragment).clearSearchFocus();
                }
            }
        });
        // THREAD_POOL_EXECUTOR runs the load alongside other AsyncTasks instead of queuing behind
        // them on the default serial executor.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void showItemMenu(View view, int pos) {
        // Remembered for the popup's item handler, which runs after this method returns.
        this.selectedPosition = pos;
        PopupMenu popupMenu = new PopupMenu(requireActivity(), view);
        popupMenu.inflate(R.menu.menu_action);
        popupMenu.setOnMenuItemClickListener(item -> handleMenuItem(item));
        popupMenu.show();
    }
}
