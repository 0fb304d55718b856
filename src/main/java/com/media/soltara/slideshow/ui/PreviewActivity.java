/*
 * Edits a slideshow held in shared singletons: SlideManager holds the slides, TrackPlaylist the
 * music, EffectManager the animated-frame preset, and SpriteQueue one StickerTiming per sticker in
 * the same order as the StickerView. onCreate may load a draft into them, then sizes the preview,
 * starts MediaGlRenderer on the GLSurfaceView and wires the buttons. Edits change the singletons
 * and call restartPreview, so the thumbnail strip, seek bar and renderer follow. Renderer
 * callbacks may arrive off the UI thread and post to it. startSave writes a draft before starting
 * SaveActivity, and onRestart undoes the sticker scaling an export applies.
 */
package com.media.soltara.slideshow.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.TransitionRegistry;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.mivitro.core.SlideManager;
import com.mivitro.core.EffectManager;
import com.mivitro.core.LayoutEntry;
import com.mivitro.core.MediaGlRenderer;
import com.mivitro.core.PageInfo;
import com.mivitro.core.Slide;
import com.mivitro.core.SlideshowEngine;
import com.mivitro.core.SpriteQueue;
import com.mivitro.core.StickerTiming;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerIconEvent;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.media.ClipInfo;
import app.media.Draft;
import app.media.EditorTabsFragment;
import app.media.Effect;
import app.media.FontFragment;
import app.media.FrameAdapter;
import app.media.Music;
import app.media.MusicItem;
import app.media.SlideshowDatabase;
import app.media.ImageItem;

/**
 * Slideshow preview and editor. It plays the slides of com.mivitro.core.SlideManager through
 * MediaGlRenderer, shows the stickers and texts (SpriteQueue, kept parallel to the sticker view)
 * over it, and hosts the panels that edit transitions, stickers, music, background and slide
 * order. Save stores a draft and hands it to SaveActivity.
 */
public class PreviewActivity extends AppCompatActivity implements PreviewTransitionFragment.EditorCallback,
        SlideshowSelectFragment.OnImagesSelectedListener, MusicSelectFragment.OnMusicSelectedListener,
        SwapImageFragment.SwapCallback, SlideshowEngine.PlaybackListener, ExitPreviewDialog.ExitPreviewListener,
        StickerDurationFragment.DurationChangeListener, TextStickerFragment.TextEditListener,
        EditorTabsFragment.EditorListener {
    /** Set when a rewarded ad unlocked the longer durations; reset after an export. */
    public static boolean isExporting = false;
    /** Transition indices unlocked by a rewarded ad until the next export. */
    public static Set<Integer> editSelectedText = new HashSet<>();
    /**
     * Request code for SelectBackgroundActivity; onActivityResult matches it before reading the
     * extras.
     */
    private static final int REQUEST_BACKGROUND = 1;
    /**
     * openTools and onTextTabClosed use this tag to find the single EditorTabsFragment again, so
     * repeated taps show or hide it instead of stacking copies.
     */
    private static final String TAG_TOOLS = "ImageEditorFragment";
    /** Preview height per 16 of width for videoRatio 0 = 16:9, 1 = 4:3, 2 = 1:1. */
    private static final int[] RATIO_HEIGHTS = {9, 12, 16};

    /**
     * Created in onCreate at the preview's pixel size, with this activity as its listener.
     */
    MediaGlRenderer renderer;
    private GLSurfaceView glView;
    /**
     * The view's sticker order must match SpriteQueue's, because taps and deletions are matched to
     * timings by index.
     */
    StickerView stickerView;
    private ImageView playButton;
    private View watermarkView;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView musicText;
    private LinearLayout slideStrip;
    private View timeline;
    /**
     * False from onPageStart until onReady. While false the renderer is neither paused nor
     * toggled, and the button shows play.
     */
    private boolean loaded;
    /**
     * Taken from the auto_play extra. onReady sets it to true after the first pause, so later
     * ready calls keep playing.
     */
    private boolean autoPlay;
    private boolean hasWatermark;
    /**
     * Index of the highlighted thumbnail. refreshSlides clamps it into 0 to size - 1 after slides
     * are removed.
     */
    private int currentSlide;
    /**
     * Slide shown in the transition editor. openTransitionEditor caps it at size - 2 so the edited
     * slide always has a following one.
     */
    private int editingSlide;
    /**
     * Where picked photos are inserted: one past currentSlide, set when btn_add_photo is tapped.
     */
    private int insertPosition;
    /**
     * The sticker whose time panel is open, or null. While it is set, addImageSticker replaces its
     * image instead of adding a new sticker, and taps on stickers open no panel.
     */
    private StickerTiming editing;
    /**
     * 0 means nothing stored yet. saveDraft assigns the database id on first save, so later saves
     * update the same draft.
     */
    private int draftId;
    /**
     * Index into RATIO_HEIGHTS; set from the ratio dialog or from a loaded draft.
     */
    private int videoRatio;
    /** An entry of LayoutEntry.getEntries() (0 = none) and an EffectManager preset (0 = none). */
    private int framePosition;
    private int frameAnimPosition;
    /** Set when the preview's shape or animated frame changed; the engine takes them in onReady. */
    private boolean resizePending;
    /** The stickers' matrices when an export started; the export scales the ones it draws. */
    private final Map<StickerTiming, Matrix> placed = new HashMap<>();
    /**
     * Null until a background is picked or loaded from a draft. It goes to the renderer together
     * with radiusBlur, which defaults to 25.
     */
    private String backgroundPath;
    private int radiusBlur = 25;
    private String videoBlendPath;
    /**
     * Screen width in pixels; also sent to SaveActivity as preview_video_width.
     */
    private int previewWidth;
    /**
     * Replaced after every close and every failed show attempt; null for premium users.
     */
    private RewardedAd rewardAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        Intent intent = getIntent();
        // Without the extra, the watermark shows unless MediaUtils reports it removed.
        hasWatermark = intent.getBooleanExtra("has_watermark", !MediaUtils.isWatermarkRemoved(this));
        autoPlay = intent.getBooleanExtra("auto_play", true);
        draftId = intent.getIntExtra("draft_id", 0);
        // The blend video defaults to a fixed file in the video frame folder; a loaded draft
        // overwrites videoBlendPath afterwards.
        if (intent.getBooleanExtra("has_video_frame", false)) {
            videoBlendPath = MediaUtils.getVideoFrameFolderPath() + File.separator + "Default Video Frame.mp4";
        }
        stickerView = findViewById(R.id.sticker_view);
        // The draft loads before the renderer is built, so its videoRatio, backgroundPath and
        // videoBlendPath shape and configure the preview below.
        if (draftId != 0) {
            loadDraft();
        }

        // The preview is as wide as the screen with the video's shape, so sticker positions
        // match the exported frame; the export scales them by preview_video_width.
        previewWidth = getResources().getDisplayMetrics().widthPixels;
        findViewById(R.id.layout_preview).getLayoutParams().height = previewHeight();
        // The renderer gets the same size as the layout. For example, a 1080-pixel screen with
        // videoRatio 1 gives 1080 * 12 / 16 = 810 pixels high.
        renderer = new MediaGlRenderer(this, previewWidth, previewHeight());
        renderer.setDataSourcePath(videoBlendPath);
        renderer.setBackground(backgroundPath, radiusBlur);
        renderer.setListener(this);
        glView = findViewById(R.id.gl_view);
        // Asks for an OpenGL ES 2.0 context. This has to come before setRenderer, which starts the
        // GL thread.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);

        // Only delete and zoom handles are shown. A delete through the view reaches
        // StickerListener.onStickerDeleted.
        stickerView.setIcons(Arrays.asList(icon(R.drawable.ic_sticker_delete, 0, new DeleteIconEvent()),
                icon(R.drawable.ic_sticker_zoom, 3, new ZoomIconEvent())));
        stickerView.setOnStickerOperationListener(new StickerListener());
        playButton = findViewById(R.id.btn_play_pause);
        playButton.setOnClickListener(v -> togglePlay());
        watermarkView = findViewById(R.id.btn_watermark);
        watermarkView.setOnClickListener(v -> openPage(PremiumFragment.newInstance()));
        watermarkView.setVisibility(hasWatermark ? View.VISIBLE : View.GONE);
        timeText = findViewById(R.id.text_time);
        musicText = findViewById(R.id.text_music);
        slideStrip = findViewById(R.id.layout_slides);
        timeline = findViewById(R.id.layout_timeline);
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Runs for user drags and for onProgress updates alike, so the time label always
                // follows the bar.
                timeText.setText(MediaUtils.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The seek happens only when the finger lifts, so dragging updates the label
                // without seeking at every step.
                renderer.seekTo(bar.getProgress());
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_save).setOnClickListener(v -> startSave());
        findViewById(R.id.btn_add_photo).setOnClickListener(v -> {
            // Picks go right after the current slide; on slide 2 they are inserted from index 3
            // onward.
            insertPosition = currentSlide + 1;
            openPage(SlideshowSelectFragment.newInstance(0, insertPosition, videoBlendPath != null));
        });
        findViewById(R.id.btn_transition).setOnClickListener(v -> openTransitionEditor());
        findViewById(R.id.btn_music).setOnClickListener(v -> openPage(MusicSelectFragment.newInstance()));
        // A new sticker spans 0 to totalDuration() with sound off.
        findViewById(R.id.btn_sticker).setOnClickListener(v -> addPanel(StickerFragment.newInstance(
                path -> addImageSticker(path, 0, (int) totalDuration(), false))));
        findViewById(R.id.btn_text).setOnClickListener(v -> showTextInput());
        findViewById(R.id.btn_tools).setOnClickListener(v -> openTools());
        findViewById(R.id.btn_background).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SelectBackgroundActivity.class), REQUEST_BACKGROUND));
        findViewById(R.id.btn_swap).setOnClickListener(v -> openPage(new SwapImageFragment()));
        // The chosen index becomes videoRatio, and reshapePreview resizes the layout and defers
        // the renderer's resize to onReady.
        findViewById(R.id.btn_ratio).setOnClickListener(v -> choose(R.string.seditor_ratio,
                getResources().getStringArray(R.array.seditor_ratios), videoRatio, (dialog, which) -> {
                    videoRatio = which;
                    reshapePreview();
                }));
        findViewById(R.id.btn_frame).setOnClickListener(v -> choose(R.string.seditor_frame,
                numbered(LayoutEntry.getEntries().size()), framePosition, (dialog, which) -> framePosition = which));
        findViewById(R.id.btn_frame_anim).setOnClickListener(v -> choose(R.string.seditor_frame_anim,
                numbered(FrameAdapter.FRAME_COUNT), frameAnimPosition, (dialog, which) -> {
                    frameAnimPosition = which;
                    // The preset is loaded before reshapePreview, so onReady hands the new frame
                    // to the engine together with the new size.
                    EffectManager.getInstance().loadPreset(this, which);
                    reshapePreview();
                }));
        // Fills the strip from whatever SlideManager already holds, including slides from a loaded
        // draft.
        refreshSlides();
        // Loaded up front so an ad may be ready by the time a reward is requested.
        rewardAd = loadRewardAd();
    }

    private BitmapStickerIcon icon(int resId, int gravity, StickerIconEvent event) {
        BitmapStickerIcon icon = new BitmapStickerIcon(ContextCompat.getDrawable(this, resId), gravity);
        icon.setIconEvent(event);
        return icon;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GL view must follow the activity's lifecycle; onPause below makes the matching call.
        glView.onResume();
    }

    /** Back from an export: the stickers it scaled are put back as placed, unscaled for the next one. */
    @Override
    protected void onRestart() {
        super.onRestart();
        for (Map.Entry<StickerTiming, Matrix> entry : placed.entrySet()) {
            entry.getKey().sticker.getMatrix().set(entry.getValue());
            entry.getKey().shown = false;
        }
        // Cleared so the next export records fresh matrices.
        placed.clear();
        stickerView.invalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The renderer is paused only once it is loaded; updatePlayButton then shows the play
        // icon.
        if (loaded) renderer.pause();
        glView.onPause();
        updatePlayButton();
    }

    /**
     * A page (picker, paywall, transition editor) opens over the whole screen, a panel (sticker,
     * text, tools) below the preview; back goes to the top one of them, else asks to save and exit.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment page = fm.findFragmentById(R.id.main_layout);
        Fragment panel = fm.findFragmentById(R.id.layout_edit_preview);
        // Pages are checked first because they cover the panels. A hidden tools panel fails
        // isVisible, so Back passes over it.
        if (page instanceof BaseFragment) {
            ((BaseFragment) page).goBack();
        } else if (panel instanceof BaseFragment && panel.isVisible()) {
            ((BaseFragment) panel).goBack();
        } else if (panel instanceof EditorTabsFragment && panel.isVisible()) {
            // The tools panel is hidden rather than removed, so its state survives until the next
            // openTools.
            onTextTabClosed();
        } else {
            // With nothing open, Back always asks through ExitPreviewDialog, whose buttons call
            // onSaveClicked or onExitClicked.
            ExitPreviewDialog.newInstance(this).show(fm, "exit");
        }
    }

    private void openPage(Fragment fragment) {
        // Playback pauses before the page covers the preview.
        if (loaded) renderer.pause();
        updatePlayButton();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .add(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    /** The sticker and text panels hide the timeline bar until they call showDurationLayout. */
    private void openPanel(Fragment fragment) {
        timeline.setVisibility(View.GONE);
        addPanel(fragment);
    }

    /**
     * Panels share layout_edit_preview with the tools fragment, but unlike tools they go on the
     * back stack, so Back removes them.
     */
    private void addPanel(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_edit_preview, fragment).addToBackStack(null).commit();
    }

    /** Brings back the timeline bar that the sticker and text panels hide. */
    public void showDurationLayout() {
        timeline.setVisibility(View.VISIBLE);
    }

    public void setGlVisible(boolean visible) {
        // Hiding pauses playback first if loaded; showing the view does not resume it.
        if (!visible && loaded) renderer.pause();
        glView.setVisibility(visible ? View.VISIBLE : View.GONE);
        updatePlayButton();
    }

    // --- preview ---

    private int previewHeight() {
        // Integer math drops the fraction: 1080 wide at videoRatio 0 gives 1080 * 9 / 16 = 607.
        return previewWidth * RATIO_HEIGHTS[videoRatio] / 16;
    }

    /** A list with the current choice checked; a tap applies one and closes the list. */
    private void choose(int title, String[] items, int checked, DialogInterface.OnClickListener listener) {
        // The dialog closes first, then the caller's listener receives the tapped index as which.
        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(items, checked, (dialog, which) -> {
            dialog.dismiss();
            listener.onClick(dialog, which);
        }).show();
    }

    /** "None", then 1 to count - 1, as the video editor's Frame tab shows them. */
    private String[] numbered(int count) {
        // count must be at least 1 or items[0] fails; count 4 gives None, 1, 2, 3.
        String[] items = new String[count];
        items[0] = getString(R.string.frame_none);
        for (int i = 1; i < count; i++) items[i] = String.valueOf(i);
        return items;
    }

    /** Gives the preview the shape of videoRatio and restarts it. */
    private void reshapePreview() {
        View preview = findViewById(R.id.layout_preview);
        preview.getLayoutParams().height = previewHeight();
        preview.requestLayout();
        // The renderer is not resized here. onReady does it once the restarted page loads,
        // signalled by resizePending.
        resizePending = true;
        restartPreview();
    }

    private long totalDuration() {
        // The seek bar's maximum and the default sticker end both come from this value.
        return SlideManager.getInstance().totalDurationExceptLast();
    }

    /** Redraws the slide strip and the time bar from SlideManager. */
    private void refreshSlides() {
        List<Slide> slides = SlideManager.getInstance().getFrames();
        // Clamps after removals: with 5 slides and currentSlide 7 it becomes 4, and with no slides
        // it becomes 0.
        currentSlide = Math.min(currentSlide, Math.max(0, slides.size() - 1));
        slideStrip.removeAllViews();
        // 64 dp in pixels. The padding is a sixteenth of that, so the orange background shows as a
        // frame around the selected thumbnail.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < slides.size(); i++) {
            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setPadding(size / 16, size / 16, size / 16, size / 16);
            thumb.setBackgroundColor(i == currentSlide ? ContextCompat.getColor(this, R.color.orange) : Color.TRANSPARENT);
            // Effectively final copy of i for the click lambda.
            int index = i;
            thumb.setOnClickListener(v -> selectSlide(index));
            slideStrip.addView(thumb, new LinearLayout.LayoutParams(size, size));
            // Each slide's name is used as a file path for Glide to load.
            Glide.with(this).load(new File(slides.get(i).name)).into(thumb);
        }
        seekBar.setMax((int) totalDuration());
        musicText.setText(musicTitles());
    }

    private String musicTitles() {
        StringBuilder titles = new StringBuilder();
        for (Music music : TrackPlaylist.getInstance().getTracks()) {
            // Titles are joined with a comma and a space; an empty playlist gives an empty label.
            titles.append(titles.length() > 0 ? ", " : "").append(music.title);
        }
        return titles.toString();
    }

    private void selectSlide(int index) {
        currentSlide = index;
        refreshSlides();
        // The strip is redrawn before the seek, so the highlight moves even while the renderer
        // catches up.
        renderer.seekToSlide(index);
    }

    /** Restarts the preview at the current slide after the slides changed. */
    private void restartPreview() {
        refreshSlides();
        renderer.seekToSlide(currentSlide);
    }

    private void togglePlay() {
        // Until onReady, a tap only shows a toast.
        if (!loaded) {
            Toast.makeText(this, R.string.msg_video_preparing, Toast.LENGTH_SHORT).show();
            return;
        }
        // If playing, it pauses; otherwise togglePlay starts playback.
        if (renderer.isPlaying()) {
            renderer.pause();
        } else {
            renderer.togglePlay();
        }
        updatePlayButton();
    }

    private void updatePlayButton() {
        playButton.setImageResource(loaded && renderer.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    @Override
    public void onPageStart() {
        // A new page is loading; play and pause stay blocked until onReady.
        loaded = false;
    }

    @Override
    public void onPageChanged(int position) {
    }

    @Override
    public void onProgress(long position) {
        // Runs on the UI thread because it touches views. A sticker is opaque only inside its
        // closed range, so one timed 1000 to 3000 ms shows at 3000 and hides at 3001.
        runOnUiThread(() -> {
            seekBar.setProgress((int) position);
            for (StickerTiming timing : SpriteQueue.getInstance().getItems()) {
                timing.sticker.setAlpha(timing.startTime <= position && position <= timing.endTime ? 255 : 0);
            }
            stickerView.invalidate();
        });
    }

    /**
     * The slides are loaded and playing; without auto_play the first start pauses at once. The
     * engine exists now, so a pending shape is handed to it; with the new size it also rebuilds
     * the animated frame's overlays when the page restarts.
     */
    @Override
    public void onReady() {
        loaded = true;
        if (!autoPlay) {
            autoPlay = true;
            renderer.pause();
        }
        if (resizePending) {
            resizePending = false;
            int height = previewHeight();
            // queueEvent runs the resize on the GL thread, where the renderer's state lives.
            // height is computed first on the calling thread.
            glView.queueEvent(() -> {
                renderer.setViewSize(previewWidth, height);
                renderer.seekToSlide(currentSlide);
            });
        }
        runOnUiThread(this::updatePlayButton);
    }

    /** The show has ended. */
    @Override
    public void onFinished() {
        runOnUiThread(this::updatePlayButton);
    }

    // --- transitions ---

    private void openTransitionEditor() {
        int size = SlideManager.getInstance().size();
        // With fewer than two slides there is no transition to edit, so nothing opens.
        if (size < 2) return;
        // With 5 slides and currentSlide 4, the editor opens on slide 3.
        editingSlide = Math.min(currentSlide, size - 2);
        openPage(PreviewTransitionFragment.newInstance(videoRatio, editingSlide, backgroundPath, radiusBlur));
    }

    @Override
    public void applyTransitionAndDuration() {
        // The edited slide's transition options and duration are copied onto every slide. The
        // other apply methods copy only one of these.
        Slide slide = SlideManager.getInstance().get(editingSlide);
        SlideManager.getInstance().setAllOptions(slide.options);
        SlideManager.getInstance().setAllDuration(slide.duration);
        restartPreview();
    }

    @Override
    public void applyDurationOnly() {
        SlideManager.getInstance().setAllDuration(SlideManager.getInstance().get(editingSlide).duration);
        restartPreview();
    }

    @Override
    public void applyTransitionOnly() {
        SlideManager.getInstance().setAllOptions(SlideManager.getInstance().get(editingSlide).options);
        restartPreview();
    }

    @Override
    public void applyFilterToAll() {
        // Spreads the edited slide's filter type to all slides; onFilterSelected changes only the
        // current one.
        SlideManager.getInstance().setAllType(SlideManager.getInstance().get(editingSlide).type);
        restartPreview();
    }

    @Override
    public void skipEditing() {
        restartPreview();
    }

    @Override
    public void cancelEditing() {
    }

    /**
     * kind 3 unlocks the transitions (all features for some days), kind 4 the longer durations.
     */
    public void showRewardAd(int kind) {
        // If no ad is ready, a toast says whether the network is missing, and a fresh load starts
        // for the next try.
        if (rewardAd == null || !rewardAd.isLoaded()) {
            Toast.makeText(this, MediaUtils.isNetworkConnected(this) ? R.string.msg_load_reward_ad_fail
                    : R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            rewardAd = loadRewardAd();
            return;
        }
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // The transition editor is captured now, if it is the top page, so the callbacks can reach
        // it after the ad closes.
        PreviewTransitionFragment editor = page instanceof PreviewTransitionFragment ? (PreviewTransitionFragment) page : null;
        rewardAd.show(this, new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward(RewardItem item) {
                if (kind == 3) {
                    // Stores the current time as the unlock start.
                    PreferenceStore.setUnlockFeatureStartTime(PreviewActivity.this, System.currentTimeMillis());
                    if (editor != null) editor.onRewardEarned();
                } else if (editor != null) {
                    // Any other kind only resets the editor.
                    editor.resetOnReturn();
                }
            }

            @Override
            public void onRewardedAdOpened() {
            }

            @Override
            public void onRewardedAdClosed() {
                // Only the transition unlock applies the pending choice after closing. Every close
                // loads a new ad, because a rewarded ad object is shown only once.
                if (kind == 3 && editor != null) editor.applyPendingTransition();
                rewardAd = loadRewardAd();
            }

            @Override
            public void onRewardedAdFailedToShow(AdError adError) {
            }
        });
    }

    /** Null for premium users. */
    private RewardedAd loadRewardAd() {
        // Premium is read from pref_premium, which defaults to false.
        if (PreferenceStore.getBooleanValue(this, "pref_premium", false)) return null;
        RewardedAd ad = new RewardedAd(this, RemoteConfigHelper.getRewardedAdId());
        // The load callbacks are empty; showRewardAd checks isLoaded instead.
        ad.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError error) {
            }
        });
        return ad;
    }

    /** Back from the paywall opened on the watermark. */
    public void applyPremiumState() {
        hasWatermark = !MediaUtils.isWatermarkRemoved(this);
        watermarkView.setVisibility(hasWatermark ? View.VISIBLE : View.GONE);
    }

    // --- photos, order, music, background ---

    @Override
    public void onImagesSelected(List<ImageItem> selectedImages) {
        // Every inserted slide gets the stored default duration and a random transition chosen
        // with the current unlock state.
        int duration = PreferenceStore.getTransitionDuration(this);
        int position = insertPosition;
        for (ImageItem info : selectedImages) {
            // position++ keeps the picked order: picks A and B at insertPosition 2 land at indices
            // 2 and 3.
            SlideManager.getInstance().insert(position++, new Slide(info.path, duration,
                    TransitionRegistry.randomTransition(MediaUtils.isTransitionUnlocked(this))));
        }
        restartPreview();
    }

    @Override
    public void onSwapComplete() {
        restartPreview();
    }

    @Override
    public void onMusicSelected(MusicItem item, long start, long end) {
        // Adds the track after any existing ones instead of replacing them.
        TrackPlaylist.getInstance().addTrack(new Music(item.title, item.path, start, end));
        musicText.setText(musicTitles());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result keeps the previous background; a missing radius falls back
        // to 25.
        if (requestCode == REQUEST_BACKGROUND && resultCode == RESULT_OK && data != null) {
            backgroundPath = data.getStringExtra("background_image_path");
            radiusBlur = data.getIntExtra("radius_blur", 25);
            renderer.setBackground(backgroundPath, radiusBlur);
            restartPreview();
        }
    }

    // --- stickers and texts ---

    /**
     * Adds a bundled image sticker shown from startMs to endMs and opens its time panel; while
     * that panel is open (its Change button) the edited sticker's image is replaced instead.
     */
    public void addImageSticker(String assetPath, int startMs, int endMs, boolean soundOn) {
        Drawable drawable;
        try {
            // Read from the app's assets. If opening fails, the stack trace is printed and nothing
            // is added.
            drawable = Drawable.createFromStream(getAssets().open(assetPath), assetPath);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        DrawableSticker sticker = new DrawableSticker(drawable, assetPath);
        // Change mode: the view swaps the image in place, and the same StickerTiming takes the new
        // sticker and range, so SpriteQueue keeps its order.
        if (editing != null) {
            stickerView.setSelectedSticker(editing.sticker);
            stickerView.replace(sticker);
            editing.sticker = sticker;
            editing.startTime = startMs;
            editing.endTime = endMs;
            return;
        }
        // addSticker sets editing, so editSticker receives the new timing.
        addSticker(sticker, startMs, endMs);
        editSticker(editing, false);
    }

    /**
     * The view and SpriteQueue are appended together, so each sticker keeps the same index in
     * both.
     */
    private void addSticker(Sticker sticker, long startMs, long endMs) {
        stickerView.addSticker(sticker);
        editing = new StickerTiming(sticker, startMs, endMs);
        SpriteQueue.getInstance().add(editing);
    }

    /**
     * The sticker is made opaque and selected even if the playhead is outside its range. The text
     * or image panel then opens with the current range and hides the timeline bar.
     */
    private void editSticker(StickerTiming timing, boolean fromEditor) {
        editing = timing;
        timing.sticker.setAlpha(255);
        stickerView.setSelectedSticker(timing.sticker);
        if (timing.sticker instanceof TextSticker) {
            openPanel(TextStickerFragment.newInstance(totalDuration(), timing.startTime, timing.endTime,
                    ((TextSticker) timing.sticker).getTextColor(), fromEditor, this));
        } else {
            openPanel(StickerDurationFragment.newInstanceMuted(totalDuration(), timing.startTime, timing.endTime, this));
        }
    }

    private void showTextInput() {
        View view = getLayoutInflater().inflate(R.layout.dialog_text_input, null);
        EditText input = view.findViewById(R.id.edit_text);
        new AlertDialog.Builder(this).setTitle(R.string.enter_text).setView(view)
                .setPositiveButton(R.string.seditor_ok, (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    // Whitespace-only input trims to empty and is rejected with a toast; the
                    // dialog has closed by then.
                    if (text.isEmpty()) {
                        Toast.makeText(this, R.string.text_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    TextSticker sticker = new TextSticker(this);
                    sticker.setText(text);
                    sticker.setTextColor(Color.WHITE);
                    sticker.resizeText();
                    // A new text spans 0 to totalDuration() and is opened for editing at once.
                    addSticker(sticker, 0, totalDuration());
                    editSticker(editing, false);
                })
                .setNegativeButton(R.string.seditor_cancel, null).show();
    }

    @Override
    public void onDurationChanged(long start, long end, boolean soundOn) {
        // Ignored when no sticker is being edited, for example after Apply has already cleared
        // editing.
        if (editing == null) return;
        editing.startTime = start;
        editing.endTime = end;
    }

    @Override
    public void onDurationApplied(long start, long end, boolean soundOn) {
        onDurationChanged(start, end, soundOn);
        // Clearing editing ends change mode and lets taps open panels again.
        editing = null;
    }

    @Override
    public void onSoundToggled(boolean soundOn) {
        // Ends editing without storing a range.
        editing = null;
    }

    @Override
    public void onTimeChanged(long startTime, long endTime, boolean fromEditor) {
        // The text panel reuses the image panel's handlers, with sound fixed to off.
        onDurationChanged(startTime, endTime, false);
    }

    @Override
    public void onApply(long startTime, long endTime, boolean fromEditor) {
        onDurationApplied(startTime, endTime, false);
    }

    /** A new text closed without Apply is removed again. */
    @Override
    public void onClose(boolean restoreImage) {
        if (restoreImage && editing != null) {
            stickerView.setSelectedSticker(editing.sticker);
            stickerView.removeCurrentSticker();
        }
        editing = null;
    }

    @Override
    public void onFontChanged(Typeface typeface, int fontIndex) {
        // The typeface is applied through onFontSelected. The index is stored separately so
        // saveDraft can persist it.
        onFontSelected(typeface);
        TextSticker text = selectedText();
        if (text != null) text.setFontIndex(fontIndex);
    }

    private TextSticker selectedText() {
        Sticker sticker = stickerView.getSelectedSticker();
        // Null when nothing or an image sticker is selected, so the text-only tools then do
        // nothing.
        return sticker instanceof TextSticker ? (TextSticker) sticker : null;
    }

    @Override
    public void onColorChanged(int color) {
        TextSticker text = selectedText();
        if (text == null) return;
        text.setTextColor(color);
        text.resizeText();
        stickerView.invalidate();
    }

    /** Keeps SpriteQueue parallel to the sticker view and opens a tapped sticker's panel. */
    private class StickerListener implements StickerView.OnStickerOperationListener {
        @Override
        public void onStickerAdded(Sticker sticker) {
        }

        @Override
        public void onStickerDragFinished(Sticker sticker) {
        }

        @Override
        public void onStickerTouchedDown(Sticker sticker) {
        }

        @Override
        public void onStickerZoomFinished(Sticker sticker) {
        }

        @Override
        public void onStickerClicked(Sticker sticker) {
            // The tapped sticker is matched to its timing by view position. This relies on the
            // view and SpriteQueue keeping one order, and a panel opens only when nothing is being
            // edited.
            int index = stickerView.getSelectedStickerPosition();
            if (editing == null && index >= 0 && index < SpriteQueue.getInstance().size()) {
                editSticker(SpriteQueue.getInstance().get(index), true);
            }
        }

        @Override
        public void onStickerDoubleTapped(Sticker sticker) {
        }

        @Override
        public void onStickerFlipped(Sticker sticker, int direction) {
        }

        @Override
        public void onStickerDeleted(Sticker sticker, int index) {
            // Removing at the same index keeps SpriteQueue aligned with the view.
            SpriteQueue.getInstance().removeAt(index);
        }
    }

    // --- tool panel ---

    private void openTools() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment tools = fm.findFragmentByTag(TAG_TOOLS);
        // Created once under TAG_TOOLS without a back-stack entry; later taps only show it again.
        if (tools == null) {
            fm.beginTransaction().add(R.id.layout_edit_preview, EditorTabsFragment.newInstance(0).setListener(this), TAG_TOOLS).commit();
        } else {
            fm.beginTransaction().show(tools).commit();
        }
    }

    @Override
    public void onFilterSelected(int position) {
        // Changes the filter type of the current slide only; applyFilterToAll spreads it to all
        // slides.
        SlideManager.getInstance().get(currentSlide).type = position;
        restartPreview();
    }

    @Override
    public void onListCleared() {
        // Clearing resets the current slide to type 0.
        onFilterSelected(0);
    }

    @Override
    public void onTextChanged(String text) {
        TextSticker sticker = selectedText();
        if (sticker == null) return;
        sticker.setText(text);
        sticker.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void onFontSelected(Typeface typeface) {
        TextSticker text = selectedText();
        if (text == null) return;
        text.setTypeface(typeface);
        text.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void onOpacityChanged(int alpha) {
        Sticker sticker = stickerView.getSelectedSticker();
        if (sticker == null) return;
        sticker.setAlpha(alpha);
        stickerView.invalidate();
    }

    @Override
    public void onSizeChanged(int size) {
        TextSticker text = selectedText();
        if (text == null) return;
        text.getTextPaint().setTextSize(size);
        text.resizeText();
        stickerView.invalidate();
    }

    @Override
    public void onShadowChanged(int size) {
        TextSticker text = selectedText();
        if (text == null) return;
        text.setTextEffect(size);
        stickerView.invalidate();
    }

    /** Scales the selected sticker to 50-150 % of its natural size. */
    @Override
    public void onAdjustChanged(int value) {
        Sticker sticker = stickerView.getSelectedSticker();
        if (sticker == null) return;
        float[] values = new float[9];
        sticker.getMatrix().getValues(values);
        // hypot of scale X and skew Y gives the current scale even when the sticker is rotated.
        // For example, value 100 at current scale 0.75 gives 1.5 / 0.75 = 2, so postScale brings
        // the sticker to 1.5.
        float scale = (value + 50) / 100f / (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
        PointF centre = sticker.getMappedCenterPoint();
        sticker.getMatrix().postScale(scale, scale, centre.x, centre.y);
        stickerView.invalidate();
    }

    @Override
    public void onRotationChanged(int degrees) {
        Sticker sticker = stickerView.getSelectedSticker();
        if (sticker == null) return;
        PointF centre = sticker.getMappedCenterPoint();
        // postRotate adds to the current angle rather than setting it, so two calls of 30 turn the
        // sticker 60 degrees.
        sticker.getMatrix().postRotate(degrees, centre.x, centre.y);
        stickerView.invalidate();
    }

    @Override
    public void onStickerSelected(int index) {
        // Indices at or beyond the sticker count are ignored.
        if (index < stickerView.getStickerCount()) {
            stickerView.setSelectedSticker(stickerView.getStickers().get(index));
            stickerView.invalidate();
        }
    }

    @Override
    public void onTextTabClosed() {
        Fragment tools = getSupportFragmentManager().findFragmentByTag(TAG_TOOLS);
        // Hidden rather than removed, so openTools can show the same instance again.
        if (tools != null) getSupportFragmentManager().beginTransaction().hide(tools).commit();
    }

    @Override
    public void onFilterRequested() {
    }

    @Override
    public void onAdjustTabSelected() {
    }

    @Override
    public void onSeekStart(int tag) {
    }

    @Override
    public void onStickerTabShown() {
    }

    @Override
    public void onBrushSizeChanged(int size) {
    }

    @Override
    public void onBorderChanged(int width) {
    }

    @Override
    public void onFilterIntensityChanged(int intensity) {
    }

    // --- drafts and save ---

    @Override
    public void onSaveClicked() {
        // Called from the exit dialog; the draft is written before the activity finishes.
        saveDraft();
        finish();
    }

    @Override
    public void onExitClicked() {
        finish();
    }

    private void startSave() {
        // With no slides, Save does nothing and no draft is written.
        if (SlideManager.getInstance().size() == 0) return;
        saveDraft();
        Intent intent = new Intent(this, SaveActivity.class);
        intent.putExtra("draft_id", draftId);
        intent.putExtra("video_ratio", videoRatio);
        // Position 0 sends 0; any other position sends that entry's kind under frame_res_id.
        intent.putExtra("frame_res_id", framePosition == 0 ? 0 : LayoutEntry.getEntries().get(framePosition).kind);
        intent.putExtra("video_resolution", PreferenceStore.getLastSelectedResolution(this));
        intent.putExtra("has_watermark", hasWatermark);
        intent.putExtra("background_image_path", backgroundPath);
        intent.putExtra("radius_blur", radiusBlur);
        intent.putExtra("preview_video_width", previewWidth);
        intent.putExtra("video_blend_path", videoBlendPath);
        // Each sticker's matrix is copied before SaveActivity starts, so onRestart can put it
        // back.
        for (StickerTiming timing : SpriteQueue.getInstance().getItems()) {
            placed.put(timing, new Matrix(timing.sticker.getMatrix()));
        }
        startActivity(intent);
    }

    /**
     * Stores the slides (effects), music and stickers under draftId; a new draft gets its id here,
     * an existing one has its rows replaced.
     */
    private void saveDraft() {
        List<Slide> slides = SlideManager.getInstance().getFrames();
        // No slides means nothing is stored and draftId keeps its value.
        if (slides.isEmpty()) return;
        SlideshowDatabase db = SlideshowDatabase.getInstance(this);
        Draft draft = new Draft(draftId, videoRatio, totalDuration(), framePosition, backgroundPath, radiusBlur,
                slides.get(0).name, System.currentTimeMillis(), false, videoBlendPath, frameAnimPosition);
        if (draftId == 0) {
            // The returned row id becomes draftId, so later saves take the update branch.
            draftId = (int) db.insertDraft(draft);
        } else {
            // Child rows are deleted and rewritten in full, so the stored order always follows the
            // current lists.
            db.updateDraft(draft);
            db.deleteEffectsForDraft(draftId);
            db.deleteMusicForDraft(draftId);
            db.deleteStickersForDraft(draftId);
        }
        for (Slide slide : slides) {
            db.insertEffect(new Effect(0, draftId, slide.options.index, slide.name, slide.duration, slide.type));
        }
        for (Music music : TrackPlaylist.getInstance().getTracks()) {
            db.insertMusic(new Music(0, music.title, music.path, music.startTime, music.endTime, draftId));
        }
        for (StickerTiming timing : SpriteQueue.getInstance().getItems()) {
            float[] values = new float[9];
            timing.sticker.getMatrix().getValues(values);
            // The nine matrix values become plain comma-separated numbers: Arrays.toString gives
            // "[1.0, 0.0, …]" and the regex strips the brackets and spaces, leaving "1.0,0.0,…".
            // loadDraft splits on the commas.
            String matrix = Arrays.toString(values).replaceAll("[\\[\\] ]", "");
            boolean text = timing.sticker instanceof TextSticker;
            // Texts store their text and images their asset path in the same field; type 1 marks
            // text, 0 marks image.
            ClipInfo clip = new ClipInfo(draftId, text ? ((TextSticker) timing.sticker).getText()
                    : ((DrawableSticker) timing.sticker).getAssetPath(), matrix, timing.startTime, timing.endTime, text ? 1 : 0);
            if (text) {
                clip.textColor = ((TextSticker) timing.sticker).getTextColor();
                clip.textFont = ((TextSticker) timing.sticker).getFontIndex();
            }
            db.insertSticker(clip);
        }
    }

    /** Replaces the slides, music, stickers and animated frame in memory by those of the draft. */
    private void loadDraft() {
        SlideshowDatabase db = SlideshowDatabase.getInstance(this);
        Draft draft = db.getDraft(draftId);
        // When no draft is found, nothing is loaded and every field keeps its default.
        if (draft == null) return;
        MediaUtils.cleanupCaches();
        // The registry is filled if empty, so the id lookups below have something to match.
        if (TransitionRegistry.getTransitions().isEmpty()) TransitionRegistry.loadTransitions();
        for (Effect effect : db.getEffectsForDraft(draftId)) {
            // Falls back to transition 0 when no id matches; if ids repeat, the last match wins.
            PageInfo transition = TransitionRegistry.getTransition(0);
            for (PageInfo item : TransitionRegistry.getTransitions()) {
                if (item.index == effect.transitionId) transition = item;
            }
            SlideManager.getInstance().add(new Slide(effect.imagePath, effect.duration, transition, effect.filter));
        }
        TrackPlaylist.getInstance().setTracks(db.getMusicForDraft(draftId));
        List<FontFragment.FontItem> fonts = FontFragment.loadFonts(this);
        for (ClipInfo clip : db.getStickersForDraft(draftId)) {
            Sticker sticker;
            if (clip.type == 1) {
                TextSticker text = new TextSticker(this);
                text.setText(clip.label);
                text.setTextColor(clip.textColor);
                // The stored font index must lie within the list loadFonts returns.
                text.setTypeface(fonts.get(clip.textFont).load(this));
                text.setFontIndex(clip.textFont);
                text.resizeText();
                sticker = text;
            } else {
                try {
                    sticker = new DrawableSticker(Drawable.createFromStream(getAssets().open(clip.label), clip.label), clip.label);
                } catch (IOException e) {
                    // An image sticker whose asset can't be opened is skipped, so fewer stickers
                    // than stored rows may load.
                    continue;
                }
            }
            // Reverses saveDraft's encoding: the split gives nine strings, each parsed back into a
            // matrix value.
            String[] parts = clip.matrixToString().split(",");
            float[] values = new float[9];
            for (int i = 0; i < 9; i++) values[i] = Float.parseFloat(parts[i]);
            Matrix matrix = new Matrix();
            matrix.setValues(values);
            // The stored matrix is set after adding, so it overrides the placement the view gave
            // on add.
            addSticker(sticker, clip.startTimeMs, clip.endTimeMs);
            sticker.setMatrix(matrix);
        }
        // addSticker left editing on the last loaded sticker; clearing it means no panel is
        // treated as open.
        editing = null;
        videoRatio = draft.videoRatio;
        framePosition = draft.framePosition;
        frameAnimPosition = draft.frameAnimPosition;
        // The preset is loaded now, before onCreate builds the renderer.
        EffectManager.getInstance().loadPreset(this, frameAnimPosition);
        backgroundPath = draft.background;
        radiusBlur = draft.radiusBlur;
        videoBlendPath = draft.videoBlendPath;
    }
}
