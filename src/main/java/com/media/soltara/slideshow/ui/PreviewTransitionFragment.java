/*
 * Lets the user edit one clip's transition effect, duration and filter while a GL preview plays
 * that clip into the next one, then writes the choices back to the shared SlideManager list.
 * setupViews copies the clip into a private two-item list, builds the effect and filter pickers,
 * and waits for the first layout to size the preview and start a SlideshowRenderer. Renderer
 * callbacks set and clear a preparing state, and new selections are refused while it is set. Picks
 * change only the copy; Apply writes it back and passes the "apply to all" choices to the host
 * activity through EditorCallback. Locked effects depend on purchase flags kept in preferences, a
 * billing listener, a paywall fragment and rewarded ads that PreviewActivity runs.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bsoft.core.BannerAdLoader;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.TransitionRegistry;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.LogUtils;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.mivitro.core.SlideManager;
import com.mivitro.core.PageInfo;
import com.mivitro.core.Slide;
import com.mivitro.core.SlideshowRenderer;
import com.mivitro.core.SlideshowEngine;

import app.media.BillingManager;
import common.PremiumItem;
import media.FilterAdapter;
import media.TransitionAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview + effect/duration/filter editor for a transition. Owns a {@link SlideshowRenderer} that
 * drives the GL preview through this transition while it's being edited.
 */
public class PreviewTransitionFragment extends BaseFragment
        implements SlideshowEngine.PlaybackListener, TransitionAdapter.TransitionListener, View.OnClickListener, FilterAdapter.FilterListener {
    private static final String TAG = PreviewTransitionFragment.class.getSimpleName();
    /**
     * Aspect codes read from the "aspect_ratio_type" argument; fitPreviewSize treats any other
     * value as 16:9.
     */
    private static final int ASPECT_16_9 = 0, ASPECT_4_3 = 1, ASPECT_1_1 = 2;

    /**
     * Replaced in onAttach by the value passed to newInstance.
     */
    private int aspectRatioType = ASPECT_16_9;
    /**
     * Pixel size of the preview, worked out by fitPreviewSize and handed to the renderer.
     */
    private int previewWidth, previewHeight;
    /**
     * Two slides played by the preview: index 0 is a copy of the edited clip and index 1 is the
     * following clip itself. Edits go to index 0 only and reach SlideManager only in
     * applyTransition.
     */
    private List<Slide> transitionItems;
    private TransitionAdapter transitionAdapter;
    /**
     * Position in TransitionRegistry's list, not the PageInfo index. It stays 0 when the clip's
     * current effect is not found there.
     */
    private int selectedTransitionIndex;
    private TextView durationText;
    private TextView maxDurationText;
    private RadioButton applyAllDurationRadio;
    /**
     * Read from "pref_premium" and updated by billing and paywall results.
     */
    private boolean premiumUnlocked;
    /**
     * When true, the Apply button skips the unlock dialog for every effect.
     */
    private boolean allTransitionsUnlocked = false;
    private BillingManager billingHelper;
    private View unlockDurationButton;
    /**
     * Position of the edited clip in SlideManager. The next position must also exist, because the
     * preview plays into it.
     */
    private int clipIndex;
    private SeekBar durationSeekBar;
    private RadioButton applyAllTransitionRadio;
    /**
     * True from onPageStart until onReady. The effect and filter pickers refuse changes while it
     * is set.
     */
    private boolean isPreparing = false;
    /**
     * Filter type of the edited clip, stored in Slide.type. onTransitionSelected copies it to the
     * new options so changing the effect keeps the filter.
     */
    private int filterIndex;
    private SlideshowRenderer previewRenderer;
    /**
     * Set by onRewardEarned. applyPendingTransition applies the edit only when it is set.
     */
    private boolean rewardEarned = false;
    /**
     * Null unless ads are enabled, which is why refreshUnlockState checks it before hiding it.
     */
    private FrameLayout adBannerLayout;
    /**
     * Panels for the effect, duration and filter tabs, in the same order as tabIcons. selectTab
     * relies on the two arrays lining up.
     */
    private View[] layoutPanels;
    private ImageView[] tabIcons;
    /**
     * Size of the preview's parent area as measured on the first layout pass.
     */
    private int containerWidth, containerHeight;

    /**
     * Builds the fragment for one clip. position is the SlideManager index of the clip whose
     * transition is edited, and videoPath and sourceStart are handed to the renderer as its
     * background.
     */
    public static PreviewTransitionFragment newInstance(int aspectRatioType, int position, String videoPath, int sourceStart) {
        PreviewTransitionFragment fragment = new PreviewTransitionFragment();
        // Kept as arguments, so a fragment the system rebuilds edits the same clip.
        Bundle args = new Bundle();
        args.putInt("aspect_ratio_type", aspectRatioType);
        args.putInt("position", position);
        args.putString("video_path", videoPath);
        args.putInt("source_start", sourceStart);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts the purchase of the transition-unlock product and closes the dialog. transitionSku is
     * filled only after the SKU query succeeds and is still null before that.
     */
    private void buyTransitionFromDialog(AlertDialog dialog, View dialogRoot) {
        billingHelper.launchPurchaseFlow(transitionSku);
        dialog.dismiss();
    }


    /**
     * Host activity hooks, called from applyTransition and the cancel button. onAttach casts the
     * activity to this type, so any host must implement it.
     */
    public interface EditorCallback {
        void applyTransitionAndDuration();

        void applyDurationOnly();

        void applyTransitionOnly();

        void applyFilterToAll();

        void skipEditing();

        void cancelEditing();
    }

    public interface PreviewCallback {
        void onReady();
    }

    /**
     * Rewarded ad with code 4 for the duration unlock, run by the host PreviewActivity.
     */
    private void onWatchAdsDurationClicked(AlertDialog dialog, View v) {
        ((PreviewActivity) (requireActivity())).showRewardAd(4);
        dialog.dismiss();
    }

    /**
     * Product details for the transition-unlock purchase, kept by onSkuDetailsResponse. The dialog
     * shows its price, or a no-connection toast while it is still null.
     */
    private SkuDetails transitionSku;

    /**
     * Rewarded ad with code 3, shared with the transition-unlock dialog.
     */
    private void onWatchAdsFeatureClicked(AlertDialog dialog, View view) {
        ((PreviewActivity) (requireActivity())).showRewardAd(3);
        dialog.dismiss();
    }

    /**
     * Starts checked in setupViews, so Apply sends the filter to all clips unless the user opts
     * out.
     */
    private RadioButton applyAllFilterRadio;
    private ImageView playPauseButton;
    private EditorCallback editorCallback;
    private String videoPath;
    private int sourceStart;

    @Override
    @SuppressLint("SetTextI18n")
    protected void setupViews(View rootView) {
        // The copy keeps preview edits off the real clip until Apply. The next clip goes in as the
        // same object, so the preview sees its current settings.
        transitionItems = new ArrayList<>();
        Slide clone = new Slide();
        clone.copyFrom(SlideManager.getInstance().get(clipIndex));
        transitionItems.add(clone);
        transitionItems.add(SlideManager.getInstance().get(clipIndex + 1));
        // filterIndex doubles as the initial selection of the filter list, and the list is
        // scrolled to it.
        filterIndex = SlideManager.getInstance().get(clipIndex).type;

        int currentTransitionIndex = SlideManager.getInstance().get(clipIndex).options.index;
        List<PageInfo> transitions = TransitionRegistry.getTransitions();
        // Finds the list position of the clip's current effect by matching PageInfo.index. If
        // nothing matches, selectedTransitionIndex keeps its earlier value.
        for (int i = 0; i < transitions.size(); i++) {
            if (transitions.get(i).index == currentTransitionIndex) {
                selectedTransitionIndex = i;
                break;
            }
        }

        Context context = requireContext();
        // Premium state is loaded before the adapters so the effect list draws its locks from the
        // stored state.
        premiumUnlocked = PreferenceStore.getBooleanValue(context, "pref_premium", false);
        allTransitionsUnlocked = MediaUtils.isTransitionUnlocked(context);
        transitionAdapter = new TransitionAdapter(context, selectedTransitionIndex, allTransitionsUnlocked, this);
        RecyclerView rv = rootView.findViewById(R.id.rv_effects);
        rv.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        rv.setAdapter(transitionAdapter);
        rv.scrollToPosition(selectedTransitionIndex);

        FilterAdapter filterAdapter = new FilterAdapter(context, filterIndex, this);
        RecyclerView rvFilter = rootView.findViewById(R.id.rv_filters);
        rvFilter.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        rvFilter.setAdapter(filterAdapter);
        rvFilter.scrollToPosition(filterIndex);
        // Billing goes first; its connection callback starts the SKU query that fills
        // transitionSku.
        setupBilling();
        setupAdBanner(rootView);
        unlockDurationButton = rootView.findViewById(R.id.btn_unlock_duration);
        progressBar = rootView.findViewById(R.id.progress_bar);
        playPauseButton = rootView.findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);
        glView = rootView.findViewById(R.id.gl_view);
        // The GLES version has to be set before setRenderer, which happens later in the layout
        // listener.
        glView.setEGLContextClientVersion(2);

        View preview = rootView.findViewById(R.id.preview);
        // The container has no size until the first layout, so the renderer is built here once the
        // size is known.
        preview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the layout that fitPreviewSize triggers does not run this
                // again and build a second renderer.
                preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                containerWidth = preview.getWidth();
                containerHeight = preview.getHeight();
                fitPreviewSize(preview);
                // The renderer gets the fitted size, the two-slide list and the background video,
                // and reports playback events back to this fragment.
                previewRenderer = new SlideshowRenderer(context, transitionItems, previewWidth, previewHeight);
                previewRenderer.setBackground(videoPath, sourceStart);
                previewRenderer.setListener(PreviewTransitionFragment.this);
                glView.setRenderer(previewRenderer);
            }
        });

        // Durations are whole seconds, with 3 as the floor. The seek bar stores duration minus 3,
        // so 5 s becomes progress 2.
        long currentDuration = SlideManager.getInstance().get(clipIndex).duration;
        if (currentDuration < 3) currentDuration = 3;
        durationText = rootView.findViewById(R.id.text_duration);
        durationText.setText(currentDuration + "s");
        maxDurationText = rootView.findViewById(R.id.text_max_duration);
        durationSeekBar = rootView.findViewById(R.id.seek_bar_duration);
        // Sets the seek bar maximum to 7 before the progress, so the range is 3 to 10 s.
        setupDurationControls();
        durationSeekBar.setProgress((int) (currentDuration - 3));
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes while dragging. The copy's duration is updated when the
                // touch ends.
                durationText.setText((progress + 3) + "s");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 4 becomes a 6 s duration on the preview copy. requestAdvance then
                // replays the preview with it.
                transitionItems.get(0).duration = seekBar.getProgress() + 3;
                previewRenderer.requestAdvance();
            }
        });
        // Stays disabled until hideLoading runs on onReady, so the listener above never fires
        // before the renderer exists.
        durationSeekBar.setEnabled(false);
        applyAllTransitionRadio = rootView.findViewById(R.id.radio_apply_all_transition);
        applyAllDurationRadio = rootView.findViewById(R.id.radio_apply_all_duration);
        applyAllFilterRadio = rootView.findViewById(R.id.radio_apply_all_filter);
        applyAllFilterRadio.setChecked(true);

        unlockDurationButton.setOnClickListener(this);
        rootView.findViewById(R.id.apply_all_transition).setOnClickListener(this);
        rootView.findViewById(R.id.apply_all_duration).setOnClickListener(this);
        rootView.findViewById(R.id.apply_all_filter).setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_apply).setOnClickListener(this);
        ((PreviewActivity) requireActivity()).setGlVisible(false);

        ImageView chipEffect = rootView.findViewById(R.id.btn_effect);
        ImageView chipDuration = rootView.findViewById(R.id.btn_duration);
        ImageView chipFilter = rootView.findViewById(R.id.btn_filter);
        tabIcons = new ImageView[]{chipEffect, chipDuration, chipFilter};
        chipEffect.setOnClickListener(this);
        chipDuration.setOnClickListener(this);
        chipFilter.setOnClickListener(this);

        layoutPanels = new View[]{
                rootView.findViewById(R.id.layout_effect),
                rootView.findViewById(R.id.layout_duration),
                rootView.findViewById(R.id.layout_filter),
        };
        // Opens on the effect tab.
        selectTab(0);

        AnalyticsTracker.logEvent("on_clicked_trans_effect");
    }

    // --- Activity-driven methods ---

    void resetOnReturn() {
        // Resets the duration controls and sets PreviewActivity.isExporting. The host activity
        // calls this.
        setupDurationControls();
        PreviewActivity.isExporting = true;
    }

    void applyPendingTransition() {
        // Applies the edit only after a reward and only when the copy's looped flag is clear,
        // which onRewardEarned ensures.
        if (rewardEarned && !transitionItems.get(0).options.looped) {
            AnalyticsTracker.logEvent("on_trans_effect_" + transitionItems.get(0).options.index + "_rewarded");
            PreviewTransitionFragment fragment = this;
            // Handler() uses the looper of the calling thread, and applyTransition runs 200 ms
            // later on that thread.
            new Handler().postDelayed(() -> fragment.applyTransition(), 200);
        }
    }

    void onRewardEarned() {
        // onRewardEarned clears looped on the copy and adds its effect index to the shared
        // editSelectedText set. The Apply check then passes for that effect, and later edits of it
        // also pass.
        rewardEarned = true;
        transitionItems.get(0).options.looped = false;
        PreviewActivity.editSelectedText.add(transitionItems.get(0).options.index);
    }

    // --- Playback listener callbacks ---

    @Override
    public void onProgress(long timeMs) {

    }

    @Override
    public void onPageStart() {
        // Set before the UI work is posted, so selections made after this point are refused even
        // before the spinner shows.
        isPreparing = true;
        // Posted to the UI thread so view changes happen there whatever thread calls the listener.
        requireActivity().runOnUiThread(this::showLoading);
    }

    @Override
    public void onFinished() {
        // Playback reached the end. The play button lets the user replay, and onClick sees isEnded
        // and starts over.
        requireActivity().runOnUiThread(this::showPlayButton);
    }

    @Override
    public void onReady() {
        // Clears the preparing flag and starts playback. hideLoading then re-enables the duration
        // bar and hides the play button.
        isPreparing = false;
        previewRenderer.startPlaying();
        requireActivity().runOnUiThread(this::hideLoading);
    }

    @Override
    public void onPageChanged(int page) {

    }

    // --- TransitionListener callbacks ---

    @Override
    public void onTransitionSelected(int index) {
        // Changing the effect while a page is being prepared is refused with a toast.
        if (isPreparing) {
            Toast.makeText(requireContext(), R.string.msg_video_preparing, Toast.LENGTH_SHORT).show();
            return;
        }
        previewRenderer.pause();
        selectedTransitionIndex = index;
        // A fresh PageInfo filled from the registry entry, so later edits to the copy do not
        // change the shared registry object.
        transitionItems.get(0).options = new PageInfo();
        transitionItems.get(0).options.copyFrom(TransitionRegistry.getTransitions().get(index));
        // The filter type is reapplied, so choosing a new effect keeps the current filter.
        transitionItems.get(0).type = filterIndex;
        previewRenderer.requestAdvance();
    }

    // --- Lifecycle ---

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement EditorCallback.
        editorCallback = (EditorCallback) requireActivity();
        Bundle args = requireArguments();
        aspectRatioType = args.getInt("aspect_ratio_type");
        // clipIndex and the other arguments are read here. The fragment lifecycle runs onAttach
        // before the view is created, so setupViews sees them.
        clipIndex = args.getInt("position");
        videoPath = args.getString("video_path");
        sourceStart = args.getInt("source_start");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The renderer is null until the first layout pass has finished.
        if (previewRenderer != null) previewRenderer.pause();
        playPauseButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Frees the renderer's resources when the fragment goes away; it was only paused in
        // onPause.
        if (previewRenderer != null) previewRenderer.release();
        super.onDestroy();
    }

    // --- Click handling ---

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_play_pause) {
            playPauseButton.setVisibility(View.GONE);
            // After onFinished, requestAdvance replays from the start. Otherwise the tap toggles
            // between pause and play.
            if (previewRenderer.isEnded()) {
                previewRenderer.requestAdvance();
            } else {
                previewRenderer.togglePlay();
            }
        } else if (id == R.id.btn_unlock_duration) {
            showDurationPicker();
        } else if (id == R.id.apply_all_transition) {
            // Each "apply to all" row works as a checkbox. A tap flips the radio, and only turning
            // it on is logged.
            boolean newChecked = !applyAllTransitionRadio.isChecked();
            if (newChecked) AnalyticsTracker.logEvent("on_clicked_trans_apply_all_eff");
            applyAllTransitionRadio.setChecked(newChecked);
        } else if (id == R.id.apply_all_duration) {
            boolean newChecked = !applyAllDurationRadio.isChecked();
            if (newChecked) AnalyticsTracker.logEvent("on_clicked_trans_apply_all_duration");
            applyAllDurationRadio.setChecked(newChecked);
        } else if (id == R.id.apply_all_filter) {
            boolean newChecked = !applyAllFilterRadio.isChecked();
            if (newChecked) AnalyticsTracker.logEvent("on_clicked_trans_apply_all_filter");
            applyAllFilterRadio.setChecked(newChecked);
        } else if (id == R.id.btn_cancel) {
            // Tells the host, then leaves through goBack, which also shows the activity's GL view
            // again.
            editorCallback.cancelEditing();
            goBack();
        } else if (id == R.id.btn_apply) {
            PageInfo options = transitionItems.get(0).options;
            AnalyticsTracker.logEvent("on_trans_effect_" + options.index);
            // Apply goes ahead when all effects are unlocked, the chosen effect's looped flag is
            // clear, or a reward already unlocked this effect index. Otherwise the unlock dialog
            // is shown.
            boolean unlocked = allTransitionsUnlocked || !options.looped || PreviewActivity.editSelectedText.contains(options.index);
            if (unlocked) {
                applyTransition();
            } else {
                showUnlockFeatureDialog();
            }
        } else if (id == R.id.btn_effect) {
            selectTab(0);
            AnalyticsTracker.logEvent("on_clicked_trans_effect");
        } else if (id == R.id.btn_duration) {
            selectTab(1);
            AnalyticsTracker.logEvent("on_clicked_trans_duration");
        } else if (id == R.id.btn_filter) {
            selectTab(2);
            AnalyticsTracker.logEvent("on_clicked_trans_filter");
        }
    }

    private void showUnlockFeatureDialog() {
        // Non-cancelable dialog that offers only cancel or a rewarded ad. The ad is shown by the
        // activity, and its reward comes back through onRewardEarned and applyPendingTransition.
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_unlock_feature, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
        }

        TextView textMsg = dialogView.findViewById(R.id.text_msg);
        String msg = getString(R.string.msg_unlock_all_features);
        // Replaces every "7" in the localized message with the day count from remote config.
        msg = msg.replace("7", "" + RemoteConfigHelper.getUnlockAllFeatureDay());
        textMsg.setText(msg);
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_watch_ads).setOnClickListener(v -> onWatchAdsFeatureClicked(dialog, v));
        dialog.show();
        AnalyticsTracker.logEvent("show_dialog_unlock_feature");
    }

    @Override
    protected void goBack() {
        ((PreviewActivity) requireActivity()).setGlVisible(true);
        super.goBack();
    }

    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Billing answers can arrive after the fragment is detached. requireContext would throw
        // then, so the response is dropped.
        if (!isAdded()) return;
        // Response code 0 is the billing library's OK. Each price is cached in preferences under
        // its SKU id, and the transition-unlock details are kept for the purchase dialog.
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                LogUtils.logDebug(TAG, "Got a SKU: " + skuDetails.getSku() + " - " + skuDetails.getPrice());
                PreferenceStore.saveStringPreference(requireContext(), skuDetails.getSku(), skuDetails.getPrice());
                if ("com.slideshow.iap.unlock_all_transition".equals(skuDetails.getSku())) {
                    transitionSku = skuDetails;
                }
            }
        }
    }

    @Override
    public void onFilterSelected(int filterType, String name) {
        // Guarded like onTransitionSelected. The new filter is written to the preview copy's type
        // and the preview replays.
        if (isPreparing) {
            Toast.makeText(requireContext(), R.string.msg_video_preparing, Toast.LENGTH_SHORT).show();
            return;
        }
        previewRenderer.pause();
        filterIndex = filterType;
        transitionItems.get(0).type = filterIndex;
        previewRenderer.requestAdvance();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview_transition, container, false);
    }

    private void onPremiumTransitionClicked(AlertDialog dialog, View v) {
        openPaywall();
        dialog.dismiss();
    }

    private void onDurationBuyClicked(DialogInterface dialog, int which) {
        showUnlockDurationDialog();
    }

    /**
     * Locked entries lead to the unlock dialog; tapping an unlocked entry does nothing here.
     */
    private void onDurationPicked(List<PremiumItem> options, int index) {
        PremiumItem clicked = options.get(index);
        if (clicked.locked) {
            showUnlockDurationDialog();
        }
    }

    /**
     * Fits the largest box with the chosen aspect inside the container. For 16:9 in a 1080x1200
     * container, the container ratio of 0.9 is narrower, so width stays 1080 and height becomes
     * 607. In 2000x900, the ratio 2.22 is wider, so height stays 900 and width becomes 1600.
     */
    private void fitPreviewSize(View preview) {
        float aspect;
        switch (aspectRatioType) {
            case ASPECT_1_1:
                aspect = 1f;
                break;
            case ASPECT_4_3:
                aspect = 4f / 3f;
                break;
            case ASPECT_16_9:
            default:
                aspect = 16f / 9f;
                break;
        }
        // Container height is the measured height of the laid-out preview. A zero height gives an
        // infinite ratio and takes the first branch.
        float containerAspect = containerWidth * 1.0f / containerHeight;
        if (containerAspect >= aspect) {
            previewHeight = containerHeight;
            previewWidth = (int) (previewHeight * aspect);
        } else {
            previewWidth = containerWidth;
            previewHeight = (int) (previewWidth / aspect);
        }
        // The cast assumes the preview sits in a ConstraintLayout.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) preview.getLayoutParams();
        lp.width = previewWidth;
        lp.height = previewHeight;
        preview.setLayoutParams(lp);
    }

    /**
     * The chosen tab's icon turns orange and its panel is shown; all others turn white and are
     * hidden. Index 0 is effect, 1 duration and 2 filter.
     */
    private void selectTab(int index) {
        for (int i = 0; i < tabIcons.length; i++) {
            if (i == index) {
                tabIcons[i].setColorFilter(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.orange));
                layoutPanels[i].setVisibility(View.VISIBLE);
            } else {
                tabIcons[i].setColorFilter(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.white));
                layoutPanels[i].setVisibility(View.GONE);
            }
        }
    }

    private void querySkuDetails() {
        // Asks for details of the one in-app product; the answer goes to onSkuDetailsResponse.
        SkuDetailsResponseListener skuDetailsResponseListener = this::onSkuDetailsResponse;
        List<String> skuList = new ArrayList<>();
        skuList.add("com.slideshow.iap.unlock_all_transition");
        billingHelper.querySkuDetails("inapp", skuList, skuDetailsResponseListener);
    }

    @SuppressLint("SetTextI18n")
    private void setupDurationControls() {
        // Every path sets the same 3–10 s range, with progress 0–7, and hides the unlock button,
        // whether premium or not.
        unlockDurationButton.setVisibility(View.GONE);
        durationSeekBar.setMax(7);
        maxDurationText.setText("10s");
    }

    /**
     * Remote config decides whether the banner goes into the top or the bottom container. With ads
     * disabled, adBannerLayout stays null.
     */
    private void setupAdBanner(View rootView) {
        if (MyApplication.adsEnabled) {
            int layoutBanner = RemoteConfigHelper.isBannerAtTop() ? R.id.layout_ad_banner_top : R.id.layout_ad_banner;
            adBannerLayout = rootView.findViewById(layoutBanner);
            BannerAdLoader.with(requireActivity(), adBannerLayout).setAdUnitId(getString(R.string.ad_banner_id)).load();
        }
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        // The duration bar is locked while a page prepares, matching the isPreparing guard on the
        // pickers.
        durationSeekBar.setEnabled(false);
    }

    private void onWatchAdsTransitionClicked(AlertDialog dialog, View v) {
        ((PreviewActivity) (requireActivity())).showRewardAd(3);
        dialog.dismiss();
    }

    /**
     * The listener's onConnected starts the SKU query, and onPurchasesUpdated handles completed
     * purchases while this fragment is added.
     */
    private void setupBilling() {
        billingHelper = new BillingManager(requireActivity(), new BillingManager.Listener() {
            @Override
            public void onConnected() {
                querySkuDetails();
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                LogUtils.logInfo(TAG, "onPurchasesUpdated");
                if (!isAdded()) return;
                for (Purchase purchase : purchases) {
                    // Only completed purchases count; pending or other states are skipped.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    // Premium SKUs set the premium flag and fall through to the transition unlock
                    // below. The unlock SKU goes straight there, and any other SKU skips the
                    // unlock.
                    switch (purchase.getSku()) {
                        case "com.slideshow.iap.buy_premium":
                        case "com.slideshow.iap.sub_1month":
                        case "com.slideshow.iap.sub_12month":
                        case "com.slideshow.iap.buy_premium.off_10":
                        case "com.slideshow.iap.buy_premium.off_20":
                        case "com.slideshow.iap.buy_premium.off_30":
                            PreferenceStore.saveBoolean(requireContext(), "pref_premium", true);
                            premiumUnlocked = true;
                            setupDurationControls();
                            break;
                        case "com.slideshow.iap.unlock_all_transition":
                            break;
                        default:
                            continue;
                    }
                    // Premium purchases unlock all transitions as well.
                    if (!allTransitionsUnlocked) {
                        // The toast shows only on the first unlock, not when transitions were
                        // already unlocked.
                        Toast.makeText(requireContext(), R.string.msg_all_transition_unlocked, Toast.LENGTH_SHORT).show();
                    }
                    PreferenceStore.saveBoolean(requireContext(), "pref_unlock_all_transition", true);
                    allTransitionsUnlocked = true;
                    // Redraws the effect list without locks.
                    transitionAdapter.setAllUnlocked(allTransitionsUnlocked);
                }
            }

            @Override
            public void onError(String message, int code) {
            }
        });
    }

    private void showPlayButton() {
        playPauseButton.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.GONE);
        durationSeekBar.setEnabled(true);
    }

    private GLSurfaceView glView;
    private ProgressBar progressBar;

    private void onPremiumDurationClicked(AlertDialog dialog, View v) {
        openPaywall();
        dialog.dismiss();
    }

    /**
     * Writes the copy's options object itself, not a copy, along with its filter type and the seek
     * bar duration plus 3, back to the real clip. It then picks one host callback. For example,
     * with transition and duration both checked, the host gets applyTransitionAndDuration, and
     * with neither it gets skipEditing.
     */
    private void applyTransition() {
        SlideManager.getInstance().get(clipIndex).options = transitionItems.get(0).options;
        SlideManager.getInstance().get(clipIndex).type = transitionItems.get(0).type;
        SlideManager.getInstance().get(clipIndex).duration = durationSeekBar.getProgress() + 3;
        boolean applyTransitionToAll = applyAllTransitionRadio.isChecked();
        boolean applyDurationToAll = applyAllDurationRadio.isChecked();
        boolean applyFilterToAll = applyAllFilterRadio.isChecked();
        if (applyDurationToAll && applyTransitionToAll) {
            editorCallback.applyTransitionAndDuration();
        } else if (applyDurationToAll) {
            editorCallback.applyDurationOnly();
        } else if (applyTransitionToAll) {
            editorCallback.applyTransitionOnly();
        } else {
            editorCallback.skipEditing();
        }
        // The filter choice is handled apart from the others, so it can go with any of the four
        // callbacks above.
        if (applyFilterToAll) {
            editorCallback.applyFilterToAll();
        }
        goBack();
    }

    private void showDurationPicker() {
        // Entries for 7 to 10 s. Taps go to onDurationPicked, and the buy button opens the unlock
        // dialog.
        List<PremiumItem> options = new ArrayList<>();
        options.add(new PremiumItem("7s", 7, true, true));
        options.add(new PremiumItem("8s", 8, true, false));
        options.add(new PremiumItem("9s", 9, true, false));
        options.add(new PremiumItem("10s", 10, true, false));

        new PremiumDialog.Builder(requireContext())
                .setTitle(R.string.transition_duration)
                .setItems(options, o -> onDurationPicked(options, o))
                .setPositiveButton(getString(R.string.buy), (dialogInterface, i) -> onDurationBuyClicked(dialogInterface, i))
                .build()
                .show();
    }

    /**
     * Runs as the paywall's return callback and rereads purchase flags from preferences. Premium
     * unlocks everything and hides the banner, then returns early. Otherwise, remove-ads and
     * unlock-all-transitions are checked on their own.
     */
    private void refreshUnlockState() {
        if (PreferenceStore.getBooleanValue(requireContext(), "pref_premium", false)) {
            allTransitionsUnlocked = true;
            transitionAdapter.setAllUnlocked(true);
            if (adBannerLayout != null) adBannerLayout.setVisibility(View.GONE);
            premiumUnlocked = true;
            setupDurationControls();
            return;
        }
        if (PreferenceStore.getBooleanValue(requireContext(), "pref_remove_ads", false) && adBannerLayout != null) {
            adBannerLayout.setVisibility(View.GONE);
        }
        if (PreferenceStore.getBooleanValue(requireContext(), "pref_unlock_all_transition", false)) {
            allTransitionsUnlocked = true;
            transitionAdapter.setAllUnlocked(true);
        }
    }

    /**
     * Offers cancel, a rewarded ad, buying the transition-unlock product by tapping its price, or
     * the premium paywall. The price shows only after the SKU query succeeded.
     */
    private void showUnlockTransitionDialog() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_unlock_transition, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
        }
        TextView dialogPrice = dialogView.findViewById(R.id.price_unlock_transition);
        if (transitionSku != null) {
            dialogPrice.setText(transitionSku.getPrice());
        } else {
            Toast.makeText(requireContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_watch_ads).setOnClickListener(v -> onWatchAdsTransitionClicked(dialog, v));
        dialogPrice.setOnClickListener(v -> buyTransitionFromDialog(dialog, v));
        dialogView.findViewById(R.id.btn_premium).setOnClickListener(v -> onPremiumTransitionClicked(dialog, v));
        dialog.show();
    }

    private void openPaywall() {
        // Pauses the preview under the paywall and shows the play button, so the user restarts it
        // on return.
        previewRenderer.pause();
        playPauseButton.setVisibility(View.VISIBLE);
        PreviewTransitionFragment fragment = this;
        // Added on top rather than replacing this fragment, with a back stack entry, so back
        // returns here. The paywall calls refreshUnlockState with a reference to this fragment.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .add(R.id.main_layout, PremiumFragment.newInstance(() -> fragment.refreshUnlockState()))
                .addToBackStack(null).commit();
    }

    /**
     * Offers cancel, a rewarded ad with code 4, or the premium paywall, which refreshes unlock
     * state when it returns.
     */
    private void showUnlockDurationDialog() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_unlock_duration, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
        }
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_watch_ads).setOnClickListener(v -> onWatchAdsDurationClicked(dialog, v));
        dialogView.findViewById(R.id.btn_premium).setOnClickListener(v -> onPremiumDurationClicked(dialog, v));
        dialog.show();
    }
}
