/*
 * Lets the user preview a blur on a background image and hand the chosen strength back to the
 * calling screen. newInstance stores the image path in the arguments. setupViews reads that path,
 * decodes a screen-width sample into the preview and wires up the slider. The apply button returns
 * the path with the last radius as the activity result, then finishes. blurRadius is the only
 * state shared between the slider listener and the apply handler.
 */
package com.media.soltara.slideshow.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bsoft.core.BannerAdLoader;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import app.media.BitmapLoaderUtil;
import media.BlurUtil;

public class BlurImageFragment extends BaseFragment {
    /**
     * Starts at 1, so applying without touching the slider returns radius 1, the same radius as
     * slider position 0.
     */
    private int blurRadius = 1;


    public static BlurImageFragment newInstance(String imagePath) {
        Bundle args = new Bundle();
        args.putString("background_image_path", imagePath);
        BlurImageFragment fragment = new BlurImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupViews(View layoutView) {
        String imagePath = getArguments().getString("background_image_path");
        if (MyApplication.adsEnabled) {
            FrameLayout adLayout = layoutView.findViewById(RemoteConfigHelper.isBannerAtTop() ?
                    R.id.layout_ad_banner_top : R.id.layout_ad_banner);
            BannerAdLoader.create(requireActivity(), adLayout)
                    .setAdUnitId(getString(R.string.ad_banner_id))
                    .load();

        }

        Toolbar toolbar = layoutView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // The screen width is used as both the width and height target, so the decoded sample is
        // sized to the display width rather than to the full image.
        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int width = metrics.widthPixels;

        final ImageView imageView = layoutView.findViewById(R.id.image_view);
        // Decoded once and kept. Every blur starts from this bitmap, so moving the slider back
        // lowers the blur instead of stacking a new blur on the last one.
        final Bitmap source = BitmapLoaderUtil.decodeSampled(imagePath, width, width);
        imageView.setImageBitmap(source);

        SeekBar seekBar = layoutView.findViewById(R.id.blur_seek_bar);
        // With the +1 applied below, positions 0 to 24 give radii 1 to 25.
        seekBar.setMax(24);
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The blur runs only when the finger lifts, not on every progress step, so one
                // drag costs a single blur. Example: releasing at position 9 sets the radius to
                // 10.
                blurRadius = seekBar.getProgress() + 1;
                Bitmap blurBitmap = BlurUtil.blur(requireContext(), source, blurRadius, true);
                imageView.setImageBitmap(blurBitmap);
            }
        });

        layoutView.findViewById(R.id.btn_apply).setOnClickListener(view -> onApplyClicked(imagePath, view));
    }

    private void onApplyClicked(String imagePath, View view) {
        Intent returnIntent = new Intent();
        // Only the path and the radius go back, not the preview bitmap.
        returnIntent.putExtra("background_image_path", imagePath);
        returnIntent.putExtra("radius_blur", blurRadius);
        requireActivity().setResult(Activity.RESULT_OK, returnIntent);
        requireActivity().finish();
        // Called right after finish so that the closing uses the fade animations.
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    private void onBackClicked(View view) {
        goBack();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blur_image, container, false);
    }
}
