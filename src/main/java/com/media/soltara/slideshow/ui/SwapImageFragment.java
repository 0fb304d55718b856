/*
 * Lets the user reorder the current slide images by dragging them in a grid, then commit the new
 * order. setupViews builds the optional banner ad, the toolbar and the grid, and attaches an
 * ItemTouchHelper driven by ImageDragCallback. The adapter asks for drags through onStartDrag.
 * Apply pushes the adapter's image order into SlideManager, tells the host activity and leaves the
 * screen.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.BannerAdLoader;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.mivitro.core.SlideManager;

import app.media.ImageDragCallback;
import app.media.ImageSelectAdapter;

public class SwapImageFragment extends BaseFragment implements ImageSelectAdapter.OnItemActionListener {

    public interface SwapCallback {
        void onSwapComplete();
    }

    private ItemTouchHelper itemTouchHelper;

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_swap_image, container, false);
    }

    @Override
    protected void setupViews(View view) {
        if (MyApplication.adsEnabled) {
            // The banner goes into the top or the bottom container depending on the remote config
            // flag, and nothing loads when ads are disabled.
            FrameLayout adContainer = view.findViewById(RemoteConfigHelper.isBannerAtTop() ? R.id.layout_ad_banner_top : R.id.layout_ad_banner);
            BannerAdLoader.with(requireActivity(), adContainer).setAdUnitId(getString(R.string.ad_banner_id)).load();
        }
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.press) + " & " + getString(R.string.hold_to_move));
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        ImageSelectAdapter adapter = new ImageSelectAdapter(requireContext(), this);

        RecyclerView rvImages = view.findViewById(R.id.rv_images);
        // Four columns per row, so twelve images fill three rows.
        rvImages.setLayoutManager(new GridLayoutManager(requireContext(), 4));
        rvImages.setAdapter(adapter);

        ImageDragCallback callback = new ImageDragCallback(adapter);
        // Kept as a field because onStartDrag starts drags through it. It must be
        // attached before the adapter can call back.
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rvImages);

        view.findViewById(R.id.btn_apply).setOnClickListener(v -> onApplyClicked(adapter,v));
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // The adapter calls this to begin dragging a holder. It relies on itemTouchHelper being
        // set in setupViews, so it must not run before setupViews.
        itemTouchHelper.startDrag(viewHolder);
    }

    private void onBackClicked(View v) {
        goBack();
    }

    private void onApplyClicked(ImageSelectAdapter adapter,View v) {
        // Order matters: the slides are replaced first so the host's onSwapComplete sees the new
        // order, and only then does the screen close. The host activity must implement
        // SwapCallback, or the cast on the next line throws ClassCastException.
        SlideManager.getInstance().replaceAll(adapter.getImages());
        ((SwapCallback)requireActivity()).onSwapComplete();
        goBack();
    }
}
