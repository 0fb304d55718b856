/*
 * Lists the stored photos, loading them from SlideshowDatabase on a pool thread. Each photo has
 * share, detail, open-with, rename and delete actions in a popup menu, and the fragment also
 * offers bulk delete, select-all, search and sorting. onViewCreated creates the photos list and
 * passes it to the PhotoAdapter constructor, and edits to that list here are followed by
 * adapter.refresh. onMenuClick records selectedPosition, which the menu actions and renamePhoto
 * read later, so it must run before any of them. When the parent is a StudioFragment, scrolls,
 * item clicks and selection changes clear its search focus, and selection counts are sent to it.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.util.FileUriUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media.Photo;
import app.media.PhotoAdapter;
import app.media.SlideshowDatabase;
import app.media.VideoItem;

public class PhotoListFragment extends Fragment implements PhotoAdapter.Listener {
    private ProgressBar progressBar;
    /**
     * Created in onViewCreated. The load task, renamePhoto and applySortOrder sort it with Photo's
     * own ordering.
     */
    private List<Photo> photos;
    private PhotoAdapter adapter;
    private TextView emptyText;
    /**
     * Index of the item whose popup menu opened last. renamePhoto reads it when the rename
     * dialog's OK is pressed, so it still points at that item.
     */
    private int selectedPosition;
    private RecyclerView recyclerView;
    // Accepts only letters, digits, underscore, hyphen and space.
    private InputFilter nameFilter = (charSequence, start, end, spanned, dstart, dend) -> {
        // If any character in the inserted range is outside the allowed set, returning "" drops
        // the whole range; null keeps the input as typed. Example: typing "my photo" passes, while
        // pasting "a.b" inserts nothing because '.' is not allowed.
        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(charSequence.charAt(i)) &&
                    !Character.toString(charSequence.charAt(i)).equals("_") &&
                    !Character.toString(charSequence.charAt(i)).equals("-") &&
                    !Character.toString(charSequence.charAt(i)).equals(" "))
                return "";
        }
        return null;
    };

    private void showDetail(int position) {
        Photo photo = photos.get(position);
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.detail)
                .setMessage(getString(R.string.title) + ": " + photo.title +
                        "\n\n" + getString(R.string.path) + ":\n" + photo.path)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The database query and sort run on a pool thread. The list and visibility changes wait for
     * onPostExecute on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadPhotosTask extends AsyncTask<Void, Void, List<Photo>> {
        /**
         * Runs off the main thread. The sort uses Photo's compareTo, and onViewCreated loads the
         * VideoItem sort settings before this task starts.
         */
        @Override
        protected List<Photo> doInBackground(Void... voids) {
            List<Photo> list = SlideshowDatabase.getInstance(requireContext()).getAllPhotos();
            Collections.sort(list);
            return list;
        }

        @Override
        protected void onPostExecute(List<Photo> list) {
            // Refilled in place, so the photos field keeps the same instance that was given to the
            // adapter in onViewCreated.
            photos.clear();
            photos.addAll(list);
            adapter.setItems(list);
            progressBar.setVisibility(View.GONE);
            if (photos.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                adapter.refresh();
            }
        }
    }

    /**
     * The title is trimmed before the empty check, so a title of only spaces is refused with a
     * toast. The dialog still closes and nothing is renamed.
     */
    private void onRenameClicked(EditText editText, DialogInterface dialogInterface, int i) {
        String title = editText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(getActivity(), R.string.msg_title_empty,
                    Toast.LENGTH_SHORT).show();
        } else {
            renamePhoto(title);
        }
    }

    /**
     * Sends the Uri that FileUriUtils builds for the file, not a raw path, and the flag grants the
     * receiving app read access to it.
     */
    private void sharePhoto(int position) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(getContext(), new File(photos.get(position).path)));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    /**
     * Every action uses the selectedPosition saved in onMenuClick, and unknown ids do nothing. The
     * method returns false in every case, so the click is reported as not consumed.
     */
    private boolean onMenuItemClicked(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                sharePhoto(selectedPosition);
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
            case R.id.action_delete:
                confirmDelete(selectedPosition);
                break;
        }
        return false;
    }

    private void renamePhoto(String title) {
        // The Photo object is changed in place further down, so any holder of this same object
        // sees the new title and path.
        Photo photo = photos.get(selectedPosition);
        String oldPath = photo.path;
        // Keeps everything up to the last separator and the old extension, e.g. "/dir/a.jpg"
        // renamed to "b" gives "/dir/b.jpg".
        final String newPath = oldPath.substring(0, oldPath.lastIndexOf(File.separator)) + File.separator + title + oldPath.substring(oldPath.lastIndexOf('.'));
        // Compares full paths, ignoring case, against loaded photos only. Example: renaming to "B"
        // when "/dir/b.jpg" is listed is refused. Keeping the photo's own current title also
        // matches itself and shows the "exists" toast.
        for (Photo p : photos) {
            if (newPath.equalsIgnoreCase(p.path)) {
                Toast.makeText(getActivity(), R.string.msg_title_exist, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        if (oldFile.renameTo(newFile)) {
            // The old path is kept because updatePhoto receives both the updated photo and the
            // path it had before.
            String path = photo.path;
            photo.title = title;
            photo.path = newPath;
            SlideshowDatabase.getInstance(requireActivity()).updatePhoto(requireContext(), photo, path);
            Toast.makeText(getActivity(), R.string.msg_rename_success, Toast.LENGTH_SHORT).show();
            photos.set(selectedPosition, photo);
            // Resorted because the rename can change where the photo falls in the order.
            Collections.sort(photos);
            adapter.refresh();
        } else {
            Toast.makeText(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The position is captured in the lambda when the dialog opens, so deletion uses that value
     * even if selectedPosition changes before the button is pressed.
     */
    private void confirmDelete(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.delete)
                .setMessage(R.string.msg_delete_photo)
                .setPositiveButton(R.string.delete, (dialogInterface, i) -> deletePhoto(position, dialogInterface, i))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openWith(int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriUtils.getUriForFile(getContext(), new File(photos.get(position).path)), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void showRenameDialog(int position) {
        Photo photo = photos.get(position);
        View view = View.inflate(requireContext(), R.layout.dialog_edit, null);
        EditText editText = view.findViewById(R.id.edit_text);
        editText.setText(photo.title);
        editText.setSelection(photo.title.length());
        editText.selectAll();
        editText.setFilters(new InputFilter[]{nameFilter});
        Dialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.rename)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onRenameClicked(editText, dialogInterface, i))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    /**
     * A file that is already missing still has its database row and list entry removed. An
     * existing file whose delete fails is kept, and only the failure toast shows.
     */
    private void deletePhoto(int pos, DialogInterface dialog, int which) {
        Photo photo = photos.get(pos);
        File file = new File(photo.path);
        if (file.exists()) {
            if (file.delete()) {
                SlideshowDatabase.getInstance(requireActivity()).deletePhoto(requireContext(), photo);
                adapter.removeItem(photo);
                adapter.removeItemAt(pos);
                Toast.makeText(requireContext(), R.string.msg_delete_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), R.string.msg_delete_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            SlideshowDatabase.getInstance(requireActivity()).deletePhoto(requireContext(), photo);
            adapter.removeItem(photo);
            adapter.removeItemAt(pos);
            Toast.makeText(requireContext(), R.string.msg_delete_success, Toast.LENGTH_SHORT).show();
        }
        if (photos.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * filterByName returns how many items match, and a count of zero shows the empty text.
     */
    public void onFilterChanged(String filter) {
        int itemCount = adapter.filterByName(filter);
        if (itemCount > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike deletePhoto, each database row is removed first and the result of file.delete is
     * ignored. Every selected photo therefore leaves the list, with one success toast at the end;
     * with nothing selected, nothing happens.
     */
    public void deleteSelected() {
        List<Photo> selectedPhotos = adapter.getSelectedPhotos();
        if (!selectedPhotos.isEmpty()) {
            for (Photo photo : selectedPhotos) {
                SlideshowDatabase.getInstance(requireActivity()).deletePhoto(requireContext(), photo);
                File file = new File(photo.path);
                if (file.exists()) {
                    file.delete();
                }
                adapter.removeItem(photo);
            }
            Toast.makeText(requireContext(), R.string.msg_delete_success, Toast.LENGTH_SHORT).show();
            adapter.clearSelection();
            adapter.refresh();
            if (photos.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does the same as onFilterChanged, but scrolls to the top first so the filtered results start
     * in view.
     */
    public void applySearch(String query) {
        recyclerView.scrollToPosition(0);
        final int count = adapter.filterByName(query);
        if (count > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMenuClick(View anchorView, int position) {
        // Stored so that the menu handler and any dialog it opens act on this item.
        selectedPosition = position;
        PopupMenu popupMenu = new PopupMenu(requireActivity(), anchorView);
        popupMenu.inflate(R.menu.menu_action);
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemClicked(item));
        popupMenu.show();
    }

    /**
     * Returns true only when a selection existed and was cleared. With nothing selected it changes
     * nothing and returns false.
     */
    boolean clearSelection() {
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.refresh();
            return true;
        }
        return false;
    }

    /**
     * Resorts the list, then saves the current static VideoItem.sortBy and sortOrder. Those fields
     * must already hold the new choice when this is called, and onViewCreated reads them back on
     * the next creation.
     */
    public void applySortOrder() {
        Collections.sort(photos);
        adapter.refresh();
        PreferenceStore.setSortBy(requireContext(), VideoItem.sortBy);
        PreferenceStore.setSortOrder(requireContext(), VideoItem.sortOrder);
    }

    /**
     * If fewer than all photos are selected, every photo is marked and the photo count is
     * returned; otherwise all are cleared and 0 is returned. Example: 3 of 5 selected returns 5,
     * and 5 of 5 returns 0. An empty list compares 0 with 0, takes the clear branch and returns 0.
     */
    public int toggleSelectAll() {
        boolean selectAll = adapter.getSelectedCount() != photos.size();
        for (Photo photo : photos) {
            photo.selected = selectAll;
        }
        adapter.refresh();
        if (selectAll) {
            adapter.selectAll();
            return photos.size();
        } else {
            adapter.clearSelection();
            return 0;
        }
    }

    @Override
    @Nullable
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(
            @NonNull View view, @Nullable Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);
        // Sort settings are loaded into VideoItem's static fields before the load task sorts
        // anything.
        VideoItem.sortBy = PreferenceStore.getSortBy(requireContext());
        VideoItem.sortOrder = PreferenceStore.getSortOrder(requireContext());
        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.text_no_item);
        emptyText.setText(R.string.msg_no_photo);
        // photos, adapter and emptyText are first assigned here, so the public methods that use
        // them only work after the view has been created.
        photos = new ArrayList<>();
        adapter = new PhotoAdapter(requireContext(), photos, this);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(adapter);
        // Any scroll state change, including the end of a scroll, clears the parent's search
        // focus.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(
                    @NonNull RecyclerView recyclerView, int newState
            ) {
                super.onScrollStateChanged(recyclerView, newState);
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof StudioFragment) {
                    ((StudioFragment) parentFragment).clearSearchFocus();
                }
            }
        });
        // Runs on the shared thread pool instead of the default serial executor, so it does not
        // wait behind other queued AsyncTasks.
        new LoadPhotosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(View view, int position) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof StudioFragment) {
            ((StudioFragment) parentFragment).clearSearchFocus();
        }
        Photo photo = photos.get(position);
        // On API 21 and newer, the clicked view animates into PreviewPhotoActivity as a shared
        // element named "profile". Older versions start the activity plainly. Both pass the path
        // under "photo_path".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(requireActivity(), PreviewPhotoActivity.class);
            intent.putExtra("photo_path", photo.path);
            startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                    requireActivity(),
                    view,
                    "profile"
            ).toBundle());
        } else {
            Intent intent = new Intent(requireActivity(), PreviewPhotoActivity.class);
            intent.putExtra("photo_path", photo.path);
            startActivity(intent);
        }
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof StudioFragment) {
            StudioFragment studioFragment = (StudioFragment) parentFragment;
            studioFragment.clearSearchFocus();
            studioFragment.setSelectionCount(adapter.getSelectedCount());
        }
    }
}
