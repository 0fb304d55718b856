package com.media.soltara.slideshow.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bsoft.core.AdManager;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.MediaUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.Random;

/**
 * Bottom sheet offering save and exit, exit, or cancel.
 */
public class ExitPreviewDialog extends BottomSheetDialogFragment {

    public interface ExitPreviewListener {
        void onSaveClicked();

        void onExitClicked();
    }

    /**
     * Set by the factory methods, or in onCreate from the screen when the system rebuilds the
     * sheet. The save and exit buttons call it without a null check.
     */
    private ExitPreviewListener listener;
    /**
     * newInstance keeps this true, so its sheet shows the save button.
     */
    private boolean showSaveOption = true;

    public static ExitPreviewDialog newInstance(ExitPreviewListener listener) {
        ExitPreviewDialog fragment = new ExitPreviewDialog();
        fragment.listener = listener;
        return fragment;
    }

    public static ExitPreviewDialog newInstanceWithSaveOption(boolean showSaveOption, ExitPreviewListener listener) {
        ExitPreviewDialog fragment = new ExitPreviewDialog();
        fragment.showSaveOption = showSaveOption;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A sheet the system rebuilds has lost its listener: a screen that is one takes its place,
        // and under any other screen the sheet closes.
        if (listener == null && requireActivity() instanceof ExitPreviewListener) {
            listener = (ExitPreviewListener) requireActivity();
        } else if (listener == null) {
            dismiss();
        }
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_exit_preview, null);

        if (showSaveOption) {
            contentView.findViewById(R.id.btn_save_exit).setOnClickListener(this::onSaveClicked);
        } else {
            // GONE also removes the button's space, so no save path exists.
            contentView.findViewById(R.id.btn_save_exit).setVisibility(View.GONE);
        }

        contentView.findViewById(R.id.btn_exit).setOnClickListener(this::onExitClicked);
        // Cancel only dismisses and never calls the listener.
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(view -> dialog.dismiss());

        dialog.setContentView(contentView);

        UnifiedNativeAdView adView = contentView.findViewById(R.id.ad_view);

        int adSize = AdManager.getInstance().getNativeAds().size();
        // Show a randomly chosen preloaded native ad
        if (MyApplication.adsEnabled && adSize > 0) {
            int index = new Random().nextInt(adSize);
            MediaUtils.populateNativeAd(AdManager.getInstance().getNativeAd(index), adView);
        }
    }

    private void onSaveClicked(View v) {
        listener.onSaveClicked();
    }

    private void onExitClicked(View v) {
        listener.onExitClicked();
    }

}
