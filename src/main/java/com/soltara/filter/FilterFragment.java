/*
 * Shows a photo, a horizontal list of ten flare groups, and Close and Apply buttons, and previews
 * the photo with the chosen flare. onViewCreated binds the views, shows the unmodified photo and
 * fills the list from ten FilterFlareLoader instances. Picking an item loads that flare again and
 * hands it with the photo to GpuFilterRenderer, whose result replaces the preview through
 * BitmapCallback. Apply copies the current preview into a new bitmap and passes it to the listener
 * before the fragment is popped.
 */
package com.soltara.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltara.filter.gpu.FilterFlareLoader;
import com.soltara.filter.gpu.GpuFilterRenderer;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.soltara.editimage.customview.flares.LineFlareGroup;

import java.util.ArrayList;
import java.util.List;

import app.media.BitmapResultListener;
import app.media.Callback;
import app.media.FilterItem;
import app.media.FlareType;
import app.media.FlareTypeAdapter;
import media.FilterItemAdapter;

public class FilterFragment extends Fragment implements FilterItemAdapter.FilterItemListener, FlareTypeAdapter.Listener, View.OnClickListener {
    private FlareTypeAdapter adapter;
    private FilterFlareLoader flareLoader;
    private RecyclerView recyclerView;
    private ImageView previewView;


    /**
     * Holds the icon asset path for each group index. initIconPaths fills it before
     * buildFilterGroups reads it.
     */
    private ArrayList<String> iconPaths = new ArrayList<>();

    public interface FilterListener {
        void onApply(Bitmap bitmap);

        void onClose();
    }

    /**
     * Receives the applied bitmap and the close notification. It may be null, and both button
     * paths check for that.
     */
    private FilterListener listener;
    /**
     * This is the photo passed to newInstance. It is shown in the preview and fed to the renderer,
     * and it is never recycled in this class.
     */
    private Bitmap sourceBitmap;
    /**
     * This is the bitmap that Apply copies: the source photo until a render result arrives, then
     * the latest result.
     */
    private Bitmap filteredBitmap;
    private ArrayList<LineFlareGroup> flares = new ArrayList<>();
    /**
     * This is the flare handed to the renderer; it is null until an item is selected.
     */
    private LineFlareGroup selectedFlare;

    /**
     * Replaces both the flares list and flareLoader on every call. After buildFilterGroups, the
     * flares field holds only type 9. Each flare is cast to LineFlareGroup, so any other type
     * throws.
     */
    private void loadFlares(int type) {
        flares = new ArrayList<>();
        flareLoader = new FilterFlareLoader(getContext(), type, "");
        for (int i = 0, size = flareLoader.getCount(); i < size; i++) {
            flares.add((LineFlareGroup) flareLoader.getFlare(i));
        }
    }

    /**
     * Stores the photo and listener directly in fields; neither is put in an arguments bundle.
     */
    public static FilterFragment newInstance(Bitmap sourceBitmap, FilterListener listener) {
        FilterFragment fragment = new FilterFragment();
        fragment.sourceBitmap = sourceBitmap;
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    private ArrayList<FlareType> buildFilterGroups() {
        ArrayList<FlareType> groups = new ArrayList<>();
        for (int i = 0; i <= 9; i++) {
            List<FilterItem> items = new ArrayList<>();
            switch (i) {
                case 0:
                    loadFlares(0);
                    for (int j = 0; j < flares.size(); j++) {
                        FilterItem item = new FilterItem();
                        item.setFlare(flares.get(j));
                        items.add(item);
                    }
                    break;
                case 1:
                    loadFlares(1);
                    for (int j = 0; j < flares.size(); j++) {
                        FilterItem item = new FilterItem();
                        item.setFlare(flares.get(j));
                        items.add(item);
                    }
                    break;
                case 2:
                    loadFlares(2);
                    for (int j = 0; j < flares.size(); j++) {
                        FilterItem item = new FilterItem();
                        item.setFlare(flares.get(j));
                        items.add(item);
                    }
                    break;
                case 3:
                    loadFlares(3);
                    for (int j = 0; j < flares.size(); j++) {
                        FilterItem item = new FilterItem();
                        item.setFlare(flares.get(j));
                        items.add(item);
                    }
                    break;
                case 4:
                    loadFlares(4);
                    for (int j = 0; j < flares.size(); j++) {
                        FilterItem item = new FilterItem();
                        item.setFlare(flares.get(j));
                        items.add(item);
                    }
                    break;
                case 5:
                    loadFlares(5);
                    for (int j = 0; j < flares.size(); j++) {
                        FilterItem item = new FilterItem();
                        item.setFlare(flares.get(j));
                        items.add(item);
                    }
                    break;
                case 6:
                    loadFlares(6);
                    for (int j = 0; j < flares.size(); j++) {
                        FilterItem item = new FilterItem();
                        item.setFlare(flares.get(j));
                        items.add(item);
                    }
                    break;
                case 7:
                    loadFlares(7);
                    for (int j = 0; j < flares.size(); j++) {
                        FilterItem item = new FilterItem();
                        item.setFlare(flares.get(j));
                        items.add(item);
                    }
                    break;
                case 8:
                    loadFlares(8);
                    for (int j = 0; j < flares.size(); j++) {
                        FilterItem item = new FilterItem();
                        item.setFlare(flares.get(j));
                        items.add(item);
                    }
                    break;
                case 9:
                    loadFlares(9);
                    for (int j = 0; j < flares.size(); j++) {
                        FilterItem item = new FilterItem();
                        item.setFlare(flares.get(j));
                        items.add(item);
                    }
                    break;
            }
            FlareType group = new FlareType();
            group.setItems(items);
            group.setIconPath(iconPaths.get(i));
            groups.add(group);
        }


        return groups;
    }

    /**
     * Registers this fragment both for group-level events and, through setItemListener, for item
     * taps, which arrive in onFlareSelected.
     */
    private void setupRecycler() {
        ArrayList<FlareType> groups = buildFilterGroups();
        adapter = new FlareTypeAdapter(getActivity(), groups).setListener(this);
        adapter.setItemListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    private void initIconPaths() {
        iconPaths.clear();
        for (int i = 0; i <= 9; i++) {
            // Index 7, for example, gives filter/icon/f7.png.
            iconPaths.add("filter/icon/" + "f" + i + ".png");
        }
    }

    private void applyFilter(Callback callback) {
        // Without a usable photo no render starts, and the callback is never called.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            // The rendered bitmap comes back through BitmapCallback, which updates the preview.
            GpuFilterRenderer.applyFilter(getActivity(), sourceBitmap, selectedFlare, null, null, new BitmapCallback(callback));
        }
    }

    private void bindViews(View v) {
        recyclerView = v.findViewById(R.id.filter_list);
        previewView = v.findViewById(R.id.filter_preview);
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        v.findViewById(R.id.btn_apply).setOnClickListener(this);
    }

    private void showPreview() {
        previewView.setImageBitmap(sourceBitmap);
        // This lets Apply work before any flare is chosen; in that case it copies the untouched
        // photo.
        filteredBitmap = sourceBitmap;
    }

    @Override
    public void onFlareSelected(int type, int index) {
        // A new loader is built on each selection.
        flareLoader = new FilterFlareLoader(getContext(), type, "");
        // selectedFlare is a new instance from this loader, not the object held by the list's
        // FilterItem.
        selectedFlare = (LineFlareGroup) flareLoader.getFlare(index);
        applyFilter(new Callback() {
            @Override
            public void onDone() {

            }
        });
    }

    @Override
    public void onScrollChanged(int position) {

    }

    @Override
    public void onPageChanged(int position) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_close) {
            // Close pops the fragment first and then notifies the listener, if there is one.
            requireActivity().getSupportFragmentManager().popBackStack();
            if (listener != null) {
                listener.onClose();
            }
        } else if (id == R.id.btn_apply && filteredBitmap != null) {
            // A panel the system recreated has no photo, so Apply does nothing there. Otherwise it
            // draws into a new ARGB_8888 bitmap of the same size. The listener receives its own
            // bitmap, not the one shown in the preview.
            Bitmap bitmap = Bitmap.createBitmap(filteredBitmap.getWidth(), filteredBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(filteredBitmap, 0, 0, new Paint());

            if (bitmap != filteredBitmap && !bitmap.isRecycled()) {
                if (listener != null) {
                    // The listener gets the bitmap before the fragment is popped, and onClose
                    // follows. With no listener the copy is made but not delivered.
                    listener.onApply(bitmap);
                    requireActivity().getSupportFragmentManager().popBackStack();
                    listener.onClose();
                }
            }
        }
    }

    /**
     * This is an inner class so the result can be stored in the fragment's filteredBitmap and
     * preview view.
     */
    class BitmapCallback implements BitmapResultListener {

        private Callback callback;

        BitmapCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(Bitmap bitmap) {
            // onDone runs before the preview is updated, so a callback that reads filteredBitmap
            // still sees the previous bitmap.
            callback.onDone();
            filteredBitmap = bitmap;
            previewView.setImageBitmap(bitmap);

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // With attachToRoot set to false, the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_filter, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks the window to keep the soft keyboard hidden when it gains focus. This applies to
        // the whole activity window, not only this fragment.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The order matters here. Icon paths must exist before setupRecycler builds the groups,
        // and the views must be bound before showPreview and setupRecycler use them.
        initIconPaths();
        bindViews(view);
        showPreview();
        setupRecycler();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // adapter is created in onViewCreated, which the fragment lifecycle runs before this
        // method.
        adapter.restoreState(savedInstanceState);
    }
}
