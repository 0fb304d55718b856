/*
 * Loads one page of saved drafts off the main thread and shows them in a DraftAdapter that shares
 * this fragment's list, so changing the list and calling notify refreshes the rows. Each deletion
 * removes the draft from both the database and the list, then resets the selection, the parent
 * DraftTabsFragment's title and the empty text. The parent drives select-all, delete-selected,
 * delete-all and back-press through the public methods.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.List;

import app.media.Draft;
import app.media.DraftAdapter;
import app.media.SlideshowDatabase;

/**
 * One page of DraftTabsFragment: the drafts not yet exported (Drafting) or the exported ones
 * (Completed). A tap reopens a draft in the slideshow preview; the trash button or the selection
 * deletes drafts with everything saved for them.
 */
public class DraftListFragment extends Fragment implements DraftAdapter.DraftActionListener {

    /**
     * The same object DraftAdapter shows; it is changed in place and never replaced, so the
     * adapter keeps seeing it.
     */
    private final List<Draft> drafts = new ArrayList<>();
    private DraftAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyText;

    public static DraftListFragment newInstance(boolean exported) {
        Bundle bundle = new Bundle();
        // The page kind is stored in the arguments, so it survives the fragment being recreated.
        bundle.putBoolean("exported", exported);
        DraftListFragment fragment = new DraftListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.text_no_item);
        emptyText.setText(R.string.msg_no_draft);
        adapter = new DraftAdapter(requireContext(), drafts, this);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        // Runs on the thread pool so it does not wait behind other AsyncTasks on the default
        // serial executor.
        new LoadDraftsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadDraftsTask extends AsyncTask<Void, Void, List<Draft>> {
        /**
         * Field initialisers run when the task is constructed on the main thread while the
         * fragment is attached; doInBackground then only calls the database.
         */
        private final boolean exported = requireArguments().getBoolean("exported");
        private final SlideshowDatabase db = SlideshowDatabase.getInstance(requireContext());

        @Override
        protected List<Draft> doInBackground(Void... voids) {
            return db.getDrafts(exported);
        }

        @Override
        protected void onPostExecute(List<Draft> list) {
            // Refilled in place so the adapter's shared list sees the loaded drafts.
            drafts.clear();
            drafts.addAll(list);
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(drafts.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onOpenItem(int position) {
        Intent intent = new Intent(requireActivity(), PreviewActivity.class);
        intent.putExtra("draft_id", drafts.get(position).id);
        startActivity(intent);
    }

    @Override
    public void onDeleteItem(int position) {
        // Taken before the dialog opens, so the confirmed delete removes this draft even if
        // positions change in the meantime.
        Draft draft = drafts.get(position);
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_delete_draft)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    delete(draft);
                    onDeleted();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Requires being nested in a DraftTabsFragment; the cast throws otherwise.
     */
    @Override
    public void onSelectionChanged(int position) {
        ((DraftTabsFragment) requireParentFragment()).updateSelectionTitle(adapter.getSelectedCount());
    }

    public void showDeleteConfirmation() {
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_delete_drafts)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    for (Draft draft : adapter.getSelectedItems()) {
                        delete(draft);
                    }
                    onDeleted();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Selects every draft of the page, or clears the selection when all are selected; returns the new count. */
    public int toggleSelectAll() {
        // Example: with 5 drafts and 3 selected, all 5 become selected and 5 is returned; with all
        // 5 selected, the selection is cleared and 0 is returned; an empty page returns 0.
        boolean select = adapter.getSelectedCount() != drafts.size();
        adapter.clearSelection();
        if (select) {
            adapter.selectAll();
        }
        adapter.notifyDataSetChanged();
        return adapter.getSelectedCount();
    }

    /** Clears a selection; returns false when there was none. */
    public boolean handleBackPressed() {
        if (adapter.getSelectedCount() == 0) {
            return false;
        }
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        return true;
    }

    public void deleteAll() {
        // Iterates over a copy because delete removes each draft from drafts, which would break
        // iteration over the list itself.
        for (Draft draft : new ArrayList<>(drafts)) {
            delete(draft);
        }
        onDeleted();
    }

    private void delete(Draft draft) {
        // Runs the database delete on the calling thread, which for the dialog buttons is the main
        // thread.
        SlideshowDatabase.getInstance(requireContext()).deleteDraft(draft.id);
        drafts.remove(draft);
    }

    private void onDeleted() {
        // The selection is cleared before the refresh so no deleted row stays counted, and the
        // parent's title is reset to 0.
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        ((DraftTabsFragment) requireParentFragment()).updateSelectionTitle(0);
        emptyText.setVisibility(drafts.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
