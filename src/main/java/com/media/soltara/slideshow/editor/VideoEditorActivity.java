package com.media.soltara.slideshow.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bsoft.core.AdManager;
import com.divyanshu.colorseekbar.ColorSeekBar;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.media.soltara.slideshow.AudioPlayer;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.TrackPlaylist;
import com.media.soltara.slideshow.ui.BaseFragment;
import com.media.soltara.slideshow.ui.ExitPreviewDialog;
import com.media.soltara.slideshow.ui.MusicSelectFragment;
import com.media.soltara.slideshow.ui.StickerTrimFragment;
import com.media.soltara.slideshow.ui.TextStickerFragment;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.FlipHorizontallyEvent;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;
import com.mivitro.core.EffectManager;
import com.mivitro.core.SpriteAnimation;
import com.mivitro.core.SpriteRegistry;
import com.mivitro.core.StickerTiming;
import com.mivitro.core.SpriteQueue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.ClipInfo;
import render.DefaultFrameSource;
import app.media.EditIconEvent;
import app.media.EffectAdapter;
import com.media.soltara.slideshow.editor.FilterAdapter;
import app.media.FontFragment;
import app.media.FontStore;
import app.media.FrameAdapter;
import app.media.GlFilterShaders;
import app.media.Music;
import app.media.MusicItem;
import app.media.BillingManager;
import com.media.soltara.slideshow.editor.StickerAdapter;
import app.media.TextAdapter;

public class VideoEditorActivity extends AppCompatActivity implements View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, StickerTrimFragment.StickerTrimListener,
    MusicSelectFragment.OnMusicSelectedListener {
  /**
   * Each TAB_ constant is an index into tabButtons and tabLayouts, and TAB_COUNT sizes both
   * arrays, so a new tab needs a constant below TAB_COUNT and both slots filled in onCreate.
   */
  private static final int TAB_RATIO = 0;

  private static final int TAB_EFFECT = 1;

  private static final int TAB_STICKER = 2;

  private static final int TAB_TEXT = 3;

  private static final int TAB_FRAME = 4;

  private static final int TAB_MUSIC = 5;

  private static final int TAB_FILTER = 6;

  private static final int TAB_COUNT = 7;

  /**
   * Stays null until setupVideoSurface runs; showExitDialog checks it before releasing.
   */
  private VideoSurfaceView videoSurface = null;

  private String videoPath;

  private ImageView[] tabButtons = new ImageView[TAB_COUNT];

  private View[] tabLayouts = new View[TAB_COUNT];

  private ImageView ratio11Button;

  private ImageView ratio169Button;

  private ImageView ratio916Button;

  private ImageView ratio43Button;

  private ImageView playPauseButton;

  /**
   * updatePreviewSize turns this mode into ratioScale, and startSaveActivity turns it into the
   * analytics suffix; the default 2 matches the 1:1 button that onCreate tints as selected.
   */
  private int ratioMode = 2; // 0: 16:9, 1: 4:3, 2: 1:1, 3: 9:16

  /**
   * Filled from MediaUtils.getVideoInfo in onCreate, then handed both to the surface and to the
   * save screen.
   */
  private int[] videoResolution;

  private Menu menu;

  private View durationLayout;

  private TextView durationText;

  private TextView totalDurationText;

  private SeekBar seekBar;

  /**
   * Starts on the ratio tab to match the tint applied in onCreate; selectTab reads it to un-tint
   * and hide the tab being left.
   */
  private int selectedTab = TAB_RATIO;

  /**
   * One ClipInfo per timed image sticker: index is its position in stickerView.getStickers(),
   * label is its asset path and enabled holds its flipped state; position i matches clip i in
   * SpriteRegistry.
   */
  private List<ClipInfo> stickerItems = new ArrayList<>();

  /**
   * One ClipInfo per timed text sticker, with the sticker-view index and the text as label;
   * position i matches timing i in SpriteQueue.
   */
  private List<ClipInfo> textItems = new ArrayList<>();

  /**
   * Ordered as "Default" first, then downloaded fonts whose files exist, then the bundled asset
   * fonts.
   */
  private List<FontFragment.FontItem> fontItems = new ArrayList<>();

  private StickerAdapter stickerAdapter;

  private TextAdapter textAdapter;

  private StickerView stickerView;

  /**
   * The four icons are built once in setupStickers and reused in setIcons lists; text stickers get
   * editIcon as well, image stickers only the first three.
   */
  private BitmapStickerIcon deleteIcon;

  private BitmapStickerIcon resizeIcon;

  private BitmapStickerIcon flipIcon;

  private BitmapStickerIcon editIcon;

  /**
   * Created with the no-argument constructor while the activity is built, so it posts to the main
   * looper; it runs progressUpdater and the deferred back press after exit.
   */
  private Handler handler = new Handler();

  private static final String TAG = VideoEditorActivity.class.getSimpleName();

  private BillingManager billingManager;

  /**
   * Playback ticker. resumePlayback, the completion callback and onStopTrackingTouch start it with
   * a 300 ms delay, then it reposts itself every 100 ms; pausePlayback, handlePlayStopped, onPause
   * and exit remove it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Position is in milliseconds while the seek bar counts whole seconds, so 12345 ms becomes
      // progress 12.
      long position = videoSurface.getCurrentPosition();
      // While the user drags the thumb, its position is left alone so the tick does not pull it
      // back.
      if (!userSeeking) {
        seekBar.setProgress((int) (position / 1000));
      }
      // Reposted before the rest of the work, so the chain keeps going whatever the steps below
      // do.
      handler.postDelayed(this, 100);

      // show or hide text stickers for the current time
      updateStickerVisibility(position);

      // loop the background music over its selected range
      if (selectedMusic != null && musicPlayer.getCurrentPosition() >= selectedMusic.endTime) {
        // Once the music reaches the end of its selected range, a finished player reloads the
        // track, otherwise it is paused and rewound with seekBy(0); both paths then play again, so
        // the chosen range loops under the video.
        if (musicPlayer.isCompleted()) {
          musicPlayer.loadTrack(selectedMusic);
        } else {
          musicPlayer.pause();
          musicPlayer.seekBy(0);
        }
        musicPlayer.play();
      }
    }
  };

  /**
   * True only between onStartTrackingTouch and onStopTrackingTouch.
   */
  private boolean userSeeking = false;

  /**
   * Set when the video stops at its end. While set, the play button restarts from 0, onPause does
   * nothing and new text starts at 0; the play button, a seek or an applied sticker trim clears
   * it.
   */
  private boolean playbackEnded = false;

  /**
   * Null until the SKU details query returns the watermark product; showRemoveWatermarkDialog
   * shows a no-connection toast while it is null.
   */
  private SkuDetails watermarkSku;

  /**
   * Holds the unlock or watermark dialog that was built most recently, so that the button handlers
   * can dismiss it.
   */
  private AlertDialog dialog;

  private ImageView iconWatermark;

  /**
   * True when a stored purchase, the remote config, a purchase update or an earned reward says so;
   * sent to the save screen as "remove_watermark".
   */
  private boolean removeWatermark;

  private View removeWatermarkView;

  /**
   * The full preview area measured once after the first layout, before any ratio is applied; zero
   * until then.
   */
  private int previewWidth;

  private int previewHeight;

  /**
   * Width divided by height of the chosen ratio, for example 16/9 ≈ 1.778; sent as "video_scale".
   */
  private float ratioScale = 1.0f;

  /**
   * Length of the video in milliseconds, read from the surface callbacks; it sets the seek bar
   * maximum in seconds and the range limit handed to the trim and text fragments.
   */
  private int videoDurationMs;

  /**
   * Red, green and blue of the solid background, each a decimal string from 0 to 1; black by
   * default, and sent to the save screen only when blurEffectId is -1.
   */
  private String[] bgColorValues = new String[] { "0.0", "0.0", "0.0" };

  /**
   * -1 means the solid color background is chosen; any other value is the EffectItem value of a
   * blur effect.
   */
  private int blurEffectId = 2;

  /**
   * Index into GlFilterShaders.allShaders, remembered so the save screen applies the same filter.
   */
  private int shaderFilterPos = 0;

  private ColorSeekBar colorSeekBar;

  private RewardedAd rewardAd;

  /**
   * Display names for the bundled fonts, matched by position: the name at index i goes with file
   * f0(i+1).ttf in loadFonts.
   */
  private static final String[] FONT_NAMES = new String[] {
      "Coiny-regular", "Champagne & limousines", "Digs my hart"
  };

  /**
   * Null while no music is chosen; progressUpdater and seekTo skip all music work then.
   */
  private Music selectedMusic;

  private TextView musicTitleText;

  private TextView musicDurationText;

  /**
   * Created near the end of onCreate, and pausePlayback and resumePlayback call it without a null
   * check.
   */
  private AudioPlayer musicPlayer;

  /**
   * item is a sticker-view index. The loop finds its position in textItems, which is also its
   * position in SpriteQueue, falling back to 0 when nothing matches, and then seeks video and
   * music to that text's start time.
   */
  private void onTextItemSelected(int item) {
    // find the text clip of this sticker index
    int pos = 0;
    for (int i = 0; i < textItems.size(); i++) {
      if (item == textItems.get(i).index) {
        pos = i;
        break;
      }
    }
    // Pausing first stops progressUpdater, so it cannot overwrite the seek bar position set just
    // below.
    pausePlayback();
    long time = SpriteQueue.getInstance().get(pos).startTime;
    seekTo((int) time);
    seekBar.setProgress((int) (time / 1000));
    updateStickerVisibility(time);
  }

  /**
   * Fills fontItems once from FontStore and the bundled assets; it is called from setupStickers.
   */
  private void loadFonts() {
    List<FontStore.FontInfo> fonts = FontStore.getFonts();
    FontFragment.FontItem defaultFont = new FontFragment.FontItem("Default", "");
    fontItems.add(defaultFont);
    for (int i = 0; i < fonts.size(); i++) {
      String url = fonts.get(i).path;
      String name = fonts.get(i).name;
      FontFragment.FontItem fontItem = new FontFragment.FontItem(name, url);
      // A downloaded font is listed only when its file is on disk, so fonts that have not finished
      // downloading stay out of the list.
      File file = new File(fontItem.getPath());
      if (file.exists()) {
        fontItems.add(fontItem);
      }
    }

    // a runs from 1 to FONT_NAMES.length, giving text/font/f01.ttf to f03.ttf; the fixed "f0"
    // prefix only fits up to nine names.
    for (int a = 1; a <= FONT_NAMES.length; a++) {
      String fontPath = "text/font/f0" + a + ".ttf";
      fontItems.add(new FontFragment.FontItem(FONT_NAMES[a - 1], fontPath));
    }
  }

  /**
   * Shows each text sticker only while the time is inside its window, ends included: a clip of
   * 2000 to 7000 ms is shown at both 2000 and 7000. SpriteQueue clips and textItems must stay
   * parallel lists, since clip i is matched to the sticker at textItems.get(i).index. The view is
   * redrawn only when some sticker's value actually changed.
   */
  private void updateStickerVisibility(long time) {
    // update sticker display
    List<StickerTiming> clips = SpriteQueue.getInstance().getItems();
    boolean updated = false;
    for (int i = 0; i < clips.size(); i++) {
      StickerTiming timing = clips.get(i);
      // textItems.get(i).index is the position of this timing's sticker in the sticker view.
      int index = textItems.get(i).index;
      Sticker sticker = stickerView.getStickers().get(index);
      if (timing.startTime <= time && timing.endTime >= time) {
        int oldValue = sticker.getAlpha();
        if (oldValue != 255) {
          sticker.setAlpha(255);
          updated = true;
        }
      } else {
        // An already hidden sticker is skipped, so it does not set updated and cause a redraw.
        if (stickerView.getStickers().get(index).getAlpha() == 0) {
          continue;
        }
        sticker.setAlpha(0);
        updated = true;
      }
    }
    if (updated) {
      // Whenever a redraw happens here, the selection border and icons are also hidden.
      stickerView.setShowBorderAndIcons(false);
      stickerView.invalidate();
    }
  }

  /**
   * The video moves to position in milliseconds; the music moves to position modulo the selected
   * track length, so with a 10000 ms track a seek to 25000 puts the music at 5000.
   */
  private void seekTo(int position) {
    videoSurface.queueEffect(position);
    if (selectedMusic != null && musicPlayer != null) {
      musicPlayer.seekBy(position % selectedMusic.duration);
    }
  }

  /**
   * Puts back the play icon and stops the ticker, the video and the music together.
   */
  private void pausePlayback() {
    playPauseButton.setImageResource(R.drawable.ic_play);
    handler.removeCallbacks(progressUpdater);
    videoSurface.onPause();
    musicPlayer.pause();
  }

  /**
   * Shows the pause icon; the first tick comes 300 ms after the video and music resume.
   */
  private void resumePlayback() {
    playPauseButton.setImageResource(R.drawable.ic_pause);
    handler.postDelayed(progressUpdater, 300);
    videoSurface.onResume();
    musicPlayer.play();
  }

  /**
   * Picks one of the preloaded native ads at random, as Math.random() * size cast to int gives 0
   * to size - 1, and hides the ad slot when none are loaded.
   */
  private void loadNativeAd() {
    int size = AdManager.getInstance().getNativeAds().size();
    if (size > 0) {
      UnifiedNativeAdView unifiedNativeAdView =
          findViewById(R.id.ad_view);
      populateNativeAd(
          AdManager.getInstance().getNativeAd((int) (Math.random() * size)),
          unifiedNativeAdView);
    } else {
      findViewById(R.id.ad_view).setVisibility(View.GONE);
    }
  }

  /**
   * colorId is a color resource that is resolved to a color and applied as a tint.
   */
  private void setTabTint(ImageView imageView, int colorId) {
    imageView.setColorFilter(ContextCompat.getColor(this, colorId));
  }

  /**
   * Dispatches every button of the screen: tab buttons switch panels, ratio buttons resize the
   * preview, and the add buttons open an editor or picker.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_sticker:
        selectTab(TAB_STICKER);
        break;
      case R.id.btn_text:
        selectTab(TAB_TEXT);
        break;
      case R.id.btn_frame:
        selectTab(TAB_FRAME);
        break;
      case R.id.btn_effect:
        selectTab(TAB_EFFECT);
        break;
      case R.id.btn_ratio:
        selectTab(TAB_RATIO);
        break;
      case R.id.btn_add_sticker:
        // Opens the trim editor for a new image sticker with a 5 s window from the current
        // position, for example 3200 to 8200 ms; -1 as selected position tells onTrimApplied to
        // append rather than replace.
        if (videoSurface.isPlaying()) {
          pausePlayback();
        }
        durationLayout.setVisibility(View.INVISIBLE);
        stickerView.setCanMultiSelect(false);
        long atMillis = videoSurface.getCurrentPosition();
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.layout_edit,
                StickerTrimFragment.newInstance(videoDurationMs, atMillis, atMillis + 5000, -1,
                    this))
            .addToBackStack(null)
            .commit();
        menu.setGroupVisible(R.id.menu_preview, false);
        break;
      case R.id.btn_add_text:
        // An empty starting text makes onTextInputConfirm treat the input as a new sticker.
        pausePlayback();
        showTextInputDialog("");
        menu.setGroupVisible(R.id.menu_preview, false);
        break;
      case R.id.btn_ratio_1_1:
        // Each ratio button sets the mode, resizes the preview, tints itself with the accent color
        // and tints the other three white.
        ratioMode = 2;
        updatePreviewSize();
        setTabTint(ratio11Button, R.color.colorAccent);
        setTabTint(ratio169Button, R.color.white);
        setTabTint(ratio43Button, R.color.white);
        setTabTint(ratio916Button, R.color.white);
        break;
      case R.id.btn_ratio_16_9:
        ratioMode = 0;
        updatePreviewSize();
        setTabTint(ratio11Button, R.color.white);
        setTabTint(ratio169Button, R.color.colorAccent);
        setTabTint(ratio43Button, R.color.white);
        setTabTint(ratio916Button, R.color.white);
        break;
      case R.id.btn_ratio_4_3:
        ratioMode = 1;
        updatePreviewSize();
        setTabTint(ratio11Button, R.color.white);
        setTabTint(ratio169Button, R.color.white);
        setTabTint(ratio43Button, R.color.colorAccent);
        setTabTint(ratio916Button, R.color.white);
        break;
      case R.id.btn_ratio_9_16:
        ratioMode = 3;
        updatePreviewSize();
        setTabTint(ratio11Button, R.color.white);
        setTabTint(ratio169Button, R.color.white);
        setTabTint(ratio43Button, R.color.white);
        setTabTint(ratio916Button, R.color.colorAccent);
        break;
      case R.id.btn_play_pause:
        // After the video ended, the first press restarts from 0; otherwise the button toggles
        // between pause and play.
        if (playbackEnded) {
          seekTo(0);
          resumePlayback();
          playbackEnded = false;
        } else if (videoSurface.isPlaying()) {
          pausePlayback();
        } else {
          resumePlayback();
        }
        break;
      // Both watermark views open the unlock dialog, whose only actions are cancel and watching a
      // rewarded ad.
      case R.id.remove_watermark:
      case R.id.icon_watermark:
        showUnlockFeatureDialog();
        break;
      case R.id.btn_music:
        selectTab(TAB_MUSIC);
        break;
      case R.id.btn_filter:
        selectTab(TAB_FILTER);
        break;
      case R.id.btn_add_music:
        // add music
        pausePlayback();
        // The music picker replaces main_layout, not layout_edit, which is why onBackPressed looks
        // in main_layout first.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.main_layout, MusicSelectFragment.newInstance())
            .addToBackStack(null)
            .commit();
        maybeShowInterstitialAd();
        break;
      case R.id.btn_delete_music:
        // Deleting the music restores the video volume that onMusicSelected set to 0 and clears
        // selectedMusic, so the ticker and seekTo stop touching the player.
        findViewById(R.id.item_music).setVisibility(View.GONE);
        videoSurface.setVolume(1.f);
        musicPlayer.release();
        selectedMusic = null;
        break;
    }
  }

  /**
   * A new image sticker is added when nothing is selected or updateCurrent is false; otherwise the
   * selected sticker's drawable is replaced in place.
   */
  @Override
  public void onStickerPicked(String stickerPath, boolean updateCurrent) {
    if (stickerView.getSelectedSticker() == null || !updateCurrent) {
      addImageSticker(stickerPath);
      updateStickerIcons(false);
    } else {
      addImageStickerFromAsset(stickerPath);
    }
  }

  @Override
  public void onTrimApplied(
      SpriteAnimation clipInfo, int selectedPos, long startTime, long endTime,
      boolean isUpdate) {
    // The clip goes into stickerItems and SpriteRegistry at the same position, added or
    // replaced together, so the two lists stay parallel.
    Sticker source = stickerView.getSelectedSticker();
    // The sticker becomes invisible in the overlay once its clip is stored below.
    source.setAlpha(0);
    // The sticker-view position is stored in the ClipInfo so that list entries can be mapped back
    // to stickers later.
    int index = stickerView.getSelectedStickerPosition();
    ClipInfo clip = new ClipInfo(index, ((DrawableSticker) source).getAssetPath());
    // enabled holds the flipped state here; onEditCancelled reads it back.
    clip.enabled = source.isFlippedHorizontally();

    if (isUpdate) {
      stickerItems.set(selectedPos, clip);
    } else {
      stickerItems.add(clip);
    }
    stickerAdapter.notifyDataSetChanged();

    // load bitmap to clipInfo
    try {
      // The bitmap is decoded from the asset at clipInfo.path; on IOException the error is printed
      // and the fields below are still filled.
      clipInfo.bitmap = BitmapFactory.decodeStream(getAssets().open(clipInfo.path));
    } catch (IOException e) {
      e.printStackTrace();
    }
    clipInfo.startTime = startTime;
    clipInfo.endTime = endTime;
    // Size is the drawable's intrinsic size and matrix is the sticker's current transform.
    clipInfo.width = source.getDrawable().getIntrinsicWidth();
    clipInfo.height = source.getDrawable().getIntrinsicHeight();
    clipInfo.matrix = source.getMatrix();

    if (isUpdate) {
      SpriteRegistry.getInstance()
          .set(selectedPos, clipInfo);
    } else {
      SpriteRegistry.getInstance().add(clipInfo);
    }
    // Called after every SpriteRegistry change, here and in onStickerDeleted.
    videoSurface.clearRenderer();
    // hide border
    stickerView.setShowBorderAndIcons(false);
    stickerView.invalidate();

    // The video seeks to the clip's start so its first frame with the sticker is shown.
    seekTo((int) startTime);
    seekBar.setProgress((int) (startTime / 1000));
    if (playbackEnded) {
      playbackEnded = false;
    }

    stickerView.setCanMultiSelect(true);
    restoreMenuAndDuration();
    updateStickerVisibility(startTime);
  }

  /**
   * uni true discards a new sticker. Otherwise the old drawable is reloaded from its asset path
   * and gets back its stored matrix and flip state, and the rendered layer that
   * onStickerItemSelected hid is shown again while the overlay copy stays transparent.
   */
  @Override
  public void onEditCancelled(int position, boolean uni) {
    if (uni) {
      stickerView.removeCurrentSticker();
    } else {
      addImageStickerFromAsset(stickerItems.get(position).label);

      Sticker collageItem = stickerView.getSelectedSticker();
      collageItem.setMatrix(videoSurface.getLayerInfo(position).matrix);
      collageItem.setFlippedHorizontally(stickerItems.get(position).enabled);
      collageItem.setAlpha(0);
      videoSurface.getLayerInfo(position).visible = true;

      // hide border
      stickerView.setShowBorderAndIcons(false);
    }
    stickerView.setCanMultiSelect(true);
  }

  /**
   * Mutes the video track and releases any earlier player before loading the new range. The music
   * then starts at the seek bar position modulo its length: progress 25 with a 10000 ms range
   * gives 25000 % 10000 = 5000.
   */
  @Override
  public void onMusicSelected(MusicItem item, long startMs, long endMs) {
    videoSurface.setVolume(0.f);
    if (selectedMusic != null) {
      musicPlayer.release();
    }
    selectedMusic = new Music(item.title, item.path, startMs, endMs);

    musicPlayer.loadTrack(selectedMusic);
    // The seek bar holds whole seconds, so anything below a second is lost here.
    long currentMs = seekBar.getProgress() * 1000;
    musicPlayer.seekBy((int) currentMs % selectedMusic.duration);

    findViewById(R.id.item_music).setVisibility(View.VISIBLE);
    musicTitleText.setText(item.title);
    musicDurationText.setText(MediaUtils.formatDuration(selectedMusic.duration));
  }

  /**
   * An empty initial value means a new sticker; a non-empty one means the selected text sticker is
   * being edited. Trimmed empty input only shows a toast and restores the menu.
   */
  private void onTextInputConfirm(EditText editText, String oldValue, DialogInterface dialog,
                                  int which) {
    String text = editText.getText().toString().trim();
    if (TextUtils.isEmpty(text)) {
      Toast.makeText(this, R.string.must_no_be_empty, Toast.LENGTH_SHORT).show();
      restoreMenuAndDuration();
    } else if (oldValue.isEmpty()) {
      addTextSticker(text);
      // The new text starts at the current position, or at 0 after playback ended, and gets a 5 s
      // window; color -1 and isEdit false open the editor for a new entry.
      long startTime = videoSurface.getCurrentPosition();
      if (playbackEnded) {
        startTime = 0;
      }
      showTextEditor(startTime, startTime + 5000, -1, false);
    } else {
      // This branch is reached from editSelectedText, which also casts the selected sticker to
      // TextSticker.
      TextSticker sticker = (TextSticker) stickerView.getSelectedSticker();
      sticker.setText(text);
      sticker.resizeText();
      int selectedPos = stickerView.getSelectedStickerPosition();
      // The matching list entry gets the new label, and only that row of the list is refreshed.
      for (int i = 0; i < textItems.size(); i++) {
        if (textItems.get(i).index == selectedPos) {
          textItems.get(i).label = text;
          textAdapter.notifyItemChanged(i);
          break;
        }
      }
    }
    // The dialog is dismissed on every path.
    dialog.dismiss();
  }

  private void onTextInputCancel(DialogInterface dialog, int which) {
    restoreMenuAndDuration();
    dialog.dismiss();
  }

  /**
   * Run by the edit icon; passing the current text makes the confirm handler edit instead of add.
   */
  private void editSelectedText() {
    TextSticker sticker = (TextSticker) stickerView.getSelectedSticker();
    showTextInputDialog(sticker.getText());
  }

  /**
   * Binds the ad's views and fills headline, call to action and icon, hiding the icon when the ad
   * has none; either the star rating or the advertiser is shown, never both. setNativeAd comes
   * last, after every asset view is set.
   */
  private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
    adView.setVisibility(View.VISIBLE);
    // Set the headline view.
    adView.setHeadlineView(adView.findViewById(R.id.ad_headline));

    // Set other ad assets.
    adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
    adView.setIconView(adView.findViewById(R.id.ad_icon));
    adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
    adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

    ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

    NativeAd.Image nativeAdIcon = nativeAd.getIcon();

    if (nativeAdIcon != null) {
      ((ImageView) adView.getIconView()).setImageDrawable(nativeAdIcon.getDrawable());
      adView.getIconView().setVisibility(View.VISIBLE);
    } else {
      adView.getIconView().setVisibility(View.GONE);
    }

    // Without a rating, a missing advertiser is made INVISIBLE rather than GONE, which keeps its
    // space in the layout.
    if (nativeAd.getStarRating() == null) {
      adView.getStarRatingView().setVisibility(View.GONE);
      if (nativeAd.getAdvertiser() == null) {
        adView.getAdvertiserView().setVisibility(View.INVISIBLE);
      } else {
        ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        adView.getAdvertiserView().setVisibility(View.VISIBLE);
      }
    } else {
      ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
      adView.getStarRatingView().setVisibility(View.VISIBLE);
    }

    // This method tells the Google Mobile Ads SDK that you have finished populating your
    // native ad view with this native ad.
    adView.setNativeAd(nativeAd);
  }

  /**
   * New text is white and centered, shown with border and icons, and given the edit icon too.
   */
  private void addTextSticker(String text) {
    TextSticker sticker = new TextSticker(this);
    sticker.setText(text);
    sticker.setTextColor(Color.WHITE);
    sticker.setTextAlign(Layout.Alignment.ALIGN_CENTER);
    sticker.resizeText();
    stickerView.addSticker(sticker);
    stickerView.setShowBorderAndIcons(true);

    updateStickerIcons(true);
  }

  /**
   * Swaps the selected sticker for a fresh drawable from the asset path; on IOException the error
   * is printed and the view is unchanged.
   */
  public void addImageStickerFromAsset(String stickerPath) {
    try {
      Drawable drawable = Drawable.createFromResourceStream(getResources(), new TypedValue(),
          getResources().getAssets().open(stickerPath), null);

      DrawableSticker sticker = new DrawableSticker(drawable, stickerPath);
      stickerView.replace(sticker);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Appends a new image sticker from an asset; on IOException nothing is added.
   */
  private void addImageSticker(String stickerPath) {
    // add new sticker
    try {
      Drawable drawable = Drawable.createFromResourceStream(getResources(), new TypedValue(),
          getResources().getAssets().open(stickerPath), null);

      stickerView.addSticker(new DrawableSticker(drawable, stickerPath));
      stickerView.setShowBorderAndIcons(true);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * When the video cannot be read the editor says so and closes before setContentView. The shared
   * sticker, frame and text lists are emptied first, so nothing of an earlier editor or slideshow
   * is left in them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the screen on while this activity is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    videoPath = getIntent().getStringExtra("video_path");
    SpriteRegistry.getInstance().clear();
    EffectManager.getInstance().clear();
    SpriteQueue.getInstance().clear();
    AnalyticsTracker.logEvent("video_editor_screen_preview");
    // prepare input video
    videoResolution = null;
    try {
      videoResolution = MediaUtils.getVideoInfo(videoPath);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      Toast.makeText(this, R.string.msg_cannot_play_video, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    setContentView(R.layout.activity_video_editor);
    // Cleared so no earlier music reaches SaveVideoActivity; startSaveActivity refills it only
    // when music was chosen.
    TrackPlaylist.getInstance().clear();
    if (MyApplication.adsEnabled) {
      loadNativeAd();
    } else {
      findViewById(R.id.ad_view).setVisibility(View.GONE);
    }

    // A stored purchase or unlock decides first; only when it says no does the remote config
    // decide.
    removeWatermark = MediaUtils.isWatermarkRemoved(this);
    if (!removeWatermark) {
      // fall back to the app config
      removeWatermark = !RemoteConfigHelper.hasWatermark();
    }
    setupToolbar();
    setupVideoSurface();
    setupStickers();
    setupFrameList();
    setupEffectList();
    setupFilterList();

    iconWatermark = findViewById(R.id.icon_watermark);
    removeWatermarkView = findViewById(R.id.remove_watermark);
    iconWatermark.setOnClickListener(this);
    removeWatermarkView.setOnClickListener(this);
    if (removeWatermark) {
      iconWatermark.setVisibility(View.GONE);
      removeWatermarkView.setVisibility(View.GONE);
    }
    // Runs after the watermark views are found, since purchase updates call setWatermarkVisible on
    // them.
    setupBilling();

    durationText = findViewById(R.id.text_duration);
    totalDurationText = findViewById(R.id.text_total_duration);
    seekBar = findViewById(R.id.seek_bar);
    seekBar.setOnSeekBarChangeListener(this);
    playPauseButton = findViewById(R.id.btn_play_pause);
    playPauseButton.setOnClickListener(this);

    tabButtons[TAB_RATIO] = findViewById(R.id.btn_ratio);
    tabButtons[TAB_EFFECT] = findViewById(R.id.btn_effect);
    tabButtons[TAB_STICKER] = findViewById(R.id.btn_sticker);
    tabButtons[TAB_FRAME] = findViewById(R.id.btn_frame);
    tabButtons[TAB_TEXT] = findViewById(R.id.btn_text);
    tabButtons[TAB_MUSIC] = findViewById(R.id.btn_music);
    tabButtons[TAB_FILTER] = findViewById(R.id.btn_filter);

    tabLayouts[TAB_RATIO] = findViewById(R.id.layout_ratio);
    tabLayouts[TAB_EFFECT] = findViewById(R.id.layout_effect);
    tabLayouts[TAB_STICKER] = findViewById(R.id.layout_sticker);
    tabLayouts[TAB_FRAME] = findViewById(R.id.layout_frame);
    tabLayouts[TAB_TEXT] = findViewById(R.id.layout_text);
    tabLayouts[TAB_MUSIC] = findViewById(R.id.layout_music);
    tabLayouts[TAB_FILTER] = findViewById(R.id.layout_filter);

    ratio11Button = findViewById(R.id.btn_ratio_1_1);
    ratio169Button = findViewById(R.id.btn_ratio_16_9);
    ratio43Button = findViewById(R.id.btn_ratio_4_3);
    ratio916Button = findViewById(R.id.btn_ratio_9_16);

    // Every slot was filled just above; an empty slot would throw here.
    for (ImageView tabButton : tabButtons) {
      tabButton.setOnClickListener(this);
    }

    ratio11Button.setOnClickListener(this);
    ratio169Button.setOnClickListener(this);
    ratio43Button.setOnClickListener(this);
    ratio916Button.setOnClickListener(this);
    findViewById(R.id.btn_add_sticker).setOnClickListener(this);
    findViewById(R.id.btn_add_text).setOnClickListener(this);
    findViewById(R.id.btn_add_music).setOnClickListener(this);
    findViewById(R.id.btn_delete_music).setOnClickListener(this);
    musicTitleText = findViewById(R.id.music_title);
    musicDurationText = findViewById(R.id.music_duration);

    durationLayout = findViewById(R.id.layout_duration);
    findViewById(R.id.item_music).setVisibility(View.GONE);

    // Waits for the first layout to learn the full preview area. The listener removes itself on
    // the first call, so later layouts caused by updatePreviewSize's smaller size are not read
    // back as the available area.
    View preview = findViewById(R.id.preview);
    preview.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            preview.getViewTreeObserver()
                .removeOnGlobalLayoutListener(this);
            previewWidth = preview.getWidth();
            previewHeight = preview.getHeight();
            updatePreviewSize();
          }
        });

    // Matches the starting selectedTab and ratioMode.
    setTabTint(tabButtons[TAB_RATIO], R.color.colorAccent);
    setTabTint(ratio11Button, R.color.colorAccent);

    // Created here, after the listeners above are in place, and used by pausePlayback and
    // resumePlayback.
    musicPlayer = new AudioPlayer(this);
    // Preloads a rewarded ad so showRewardAd can show it at once.
    rewardAd = loadRewardAd();

    AnalyticsTracker.logEvent("video_editor_screen_preview_done");
  }

  /**
   * Once connected, the watermark product's price is queried. A purchase update first turns
   * premium off and ads on, then turns them back on for each premium, remove-watermark or
   * remove-ads SKU in the list.
   */
  private void setupBilling() {
    billingManager = new BillingManager(this, new BillingManager.Listener() {
      @Override
      public void onConnected() {
        queryWatermarkProduct();
      }

      @Override
      public void onError(String reason, int errorCode) {
      }

      @Override
      public void onPurchasesUpdated(List<Purchase> purchases) {
        // Because of this reset, premium and the ads flag reflect only this purchase list; an
        // empty list leaves premium off and ads on, while the saved remove-watermark and
        // remove-ads flags are left as they were.
        PreferenceStore.setPremiumUnlocked(VideoEditorActivity.this, false);
        MyApplication.adsEnabled = true;
        for (Purchase purchase : purchases) {
          switch (purchase.getSku()) {
            case "com.slideshow.iap.buy_premium":
            case "com.slideshow.iap.sub_1month":
            case "com.slideshow.iap.sub_12month":
            case "com.slideshow.iap.buy_premium.off_10":
            case "com.slideshow.iap.buy_premium.off_20":
            case "com.slideshow.iap.buy_premium.off_30":
              PreferenceStore.setPremiumUnlocked(VideoEditorActivity.this, true);
              setWatermarkVisible(false);
              removeWatermark = true;
              MyApplication.adsEnabled = false;
              break;
            case "com.slideshow.iap.remove_watermark":
              PreferenceStore.saveBoolean(VideoEditorActivity.this, "pref_remove_watermark", true);
              setWatermarkVisible(false);
              removeWatermark = true;
              break;
            case "com.slideshow.iap.remove_ads":
              PreferenceStore.saveBoolean(VideoEditorActivity.this, "pref_remove_ads", true);
              MyApplication.adsEnabled = false;
              break;
          }
        }
        // pref_premium is written only when MediaUtils.isAllUnlocked reports true.
        if (MediaUtils.isAllUnlocked(VideoEditorActivity.this)) {
          PreferenceStore.saveBoolean(VideoEditorActivity.this, "pref_premium", true);
        }
      }
    });
  }

  private void setupVideoSurface() {
    videoSurface = findViewById(R.id.mVideoSurfaceView);
    videoSurface.setVideoResolution(videoResolution);
    videoSurface.setOnVideoStateListener(new VideoSurfaceView.OnVideoStateListener() {
      // Run on the completion callback: it reads the duration, sets the seek bar maximum in whole
      // seconds (65400 ms gives 65), starts the ticker and shows the pause icon.
      private void handlePlayStarted() {
        videoDurationMs = (int) videoSurface.getDuration();
        seekBar.setMax(videoDurationMs / 1000);
        totalDurationText.setText(MediaUtils.formatDuration(videoDurationMs));
        handler.postDelayed(progressUpdater, 300);
        playPauseButton.setImageResource(R.drawable.ic_pause);
      }

      // Run on the start callback: it only reads the duration and sets the seek bar maximum and
      // total label, without starting the ticker.
      private void handleDurationReady() {
        videoDurationMs = (int) videoSurface.getDuration();
        seekBar.setMax(videoDurationMs / 1000);
        totalDurationText.setText(MediaUtils.formatDuration(videoDurationMs));
      }

      // Stops the ticker and music, moves the thumb to the end and sets playbackEnded.
      private void handlePlayStopped() {
        handler.removeCallbacks(progressUpdater);
        playPauseButton.setImageResource(R.drawable.ic_play);
        seekBar.setProgress(videoDurationMs / 1000);
        playbackEnded = true;
        musicPlayer.pause();
      }

      @Override
      public void onPlayStarted() {
        // The surface may call back off the main thread, so each handler is moved onto the UI
        // thread.
        runOnUiThread(() -> handleDurationReady());
      }

      @Override
      public void onPlayCompleted() {
        // This completion callback is the one that starts progressUpdater and switches to the
        // pause icon.
        runOnUiThread(() -> handlePlayStarted());
      }

      // Stopping marks playback as ended, so the next play press restarts from 0.
      @Override
      public void onPlayStopped() {
        runOnUiThread(
            () -> handlePlayStopped());
      }

      @Override
      public void onPlayError() {
        // A playback error closes the editor with the same toast as an unreadable video.
        runOnUiThread(() -> {
          Toast.makeText(VideoEditorActivity.this, R.string.msg_cannot_play_video,
              Toast.LENGTH_SHORT).show();
          finish();
        });
      }
    });
    // The source is set only after the listener is registered, so the first callbacks are
    // received.
    videoSurface.setVideoSource(videoPath, new DefaultFrameSource());
  }

  /**
   * The toolbar's navigation arrow behaves like the back key.
   */
  private void onNavigationClick(View view) {
    onBackPressed();
  }

  /**
   * Selecting the current tab does nothing; otherwise the old panel becomes INVISIBLE, keeping its
   * space, and the new one is shown and tinted.
   */
  private void selectTab(int tab) {
    if (tab == selectedTab) {
      return;
    }

    setTabTint(tabButtons[selectedTab], R.color.white);
    tabLayouts[selectedTab].setVisibility(View.INVISIBLE);
    selectedTab = tab;
    setTabTint(tabButtons[selectedTab], R.color.colorAccent);
    tabLayouts[selectedTab].setVisibility(View.VISIBLE);
  }

  /**
   * Returns true for the two handled items, so the toolbar treats them as consumed.
   */
  private boolean onMenuItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.action_save:
        if (videoSurface.isPlaying()) {
          pausePlayback();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.save_video)
            .setMessage(R.string.msg_save_video)
            .setPositiveButton(R.string.save, (dialog, which) -> onSaveConfirm(dialog, which))
            .setNegativeButton(android.R.string.cancel, null);
        builder.show();
        return true;
      case R.id.action_setting:
        showEncoderDialog();
        return true;
    }
    return false;
  }

  private void onSaveConfirm(DialogInterface dialog, int which) {
    startSaveActivity();
  }

  /**
   * Copies the editor's choices into the save screen's intent; the selected music goes through
   * TrackPlaylist as its single track, not as an extra.
   */
  private void startSaveActivity() {
    if (selectedMusic != null) {
      TrackPlaylist.getInstance().clear();
      TrackPlaylist.getInstance().addTrack(selectedMusic);
    }
    // start save activity
    Intent intent = new Intent(this, SaveVideoActivity.class);
    intent.putExtra("video_path", videoPath);
    // The preview width lets the save screen map overlay coordinates to video pixels.
    intent.putExtra("preview_video_width", videoSurface.getPreviewWidth());
    intent.putExtra("video_resolution", videoResolution);
    intent.putExtra("video_scale", ratioScale);
    intent.putExtra("video_blur_effect_id", blurEffectId);
    // Null is sent when a blur effect is chosen, so the color values only go along with the solid
    // background.
    intent.putExtra("video_bg_color_values", blurEffectId == -1 ? bgColorValues : null);
    intent.putExtra("video_shader_filter_pos", shaderFilterPos);
    intent.putExtra("remove_watermark", removeWatermark);

    startActivity(intent);

    // A mode outside 0 to 3 logs the event name with an empty suffix.
    String ratio;
    switch (ratioMode) {
      case 0:
        ratio = "16_9";
        break;
      case 1:
        ratio = "4_3";
        break;
      case 2:
        ratio = "1_1";
        break;
      case 3:
        ratio = "9_16";
        break;
      default:
        ratio = "";
        break;
    }
    AnalyticsTracker.logEvent("video_editor_save_ratio_" + ratio);
    AnalyticsTracker.logEvent("video_editor_save_clicked");
  }

  /**
   * Pauses and asks before leaving. On exit it may run the interstitial logic, releases the
   * surface, stops the ticker, empties the shared sticker and frame singletons and finishes with a
   * fade.
   */
  private void showExitDialog() {
    pausePlayback();
    ExitPreviewDialog dialog = ExitPreviewDialog.newInstanceWithSaveOption(false, new ExitPreviewDialog.ExitPreviewListener() {
      @Override
      public void onExitClicked() {
        maybeShowInterstitialAd();
        if (videoSurface != null) {
          // Once released, the surface calls finishAfterPost, which posts the framework back press
          // to the handler.
          videoSurface.release(
              this::finishAfterPost);
        }
        handler.removeCallbacks(progressUpdater);
        SpriteRegistry.getInstance()
            .clear();
        EffectManager.getInstance().clear();
        SpriteQueue.getInstance().clear();
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        AnalyticsTracker.logEvent("video_editor_preview_exit");
      }

      @Override
      public void onSaveClicked() {

      }

      private void finishAfterPost() {
        if (handler != null) {
          handler.post(
              this::callSuperOnBackPressed);
        }
      }

      private void callSuperOnBackPressed() {
        // Qualified super skips this class's onBackPressed, which would only show the exit dialog
        // again.
        VideoEditorActivity.super.onBackPressed();
      }
    });
    dialog.show(getSupportFragmentManager(), "dialogExit");
  }

  /**
   * Title comes from the "video_title" extra; the menu is taken from the toolbar itself and kept
   * in menu, which later code shows and hides by group.
   */
  private void setupToolbar() {
    Intent intent = getIntent();
    String title = intent.getStringExtra("video_title");
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(title);
    toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
    toolbar.inflateMenu(R.menu.menu_edit_video);
    toolbar.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
    menu = toolbar.getMenu();
  }

  /**
   * Sets up the font list, the vertical text list and the horizontal sticker list, then the
   * sticker overlay's listener and icons.
   */
  private void setupStickers() {
    loadFonts();
    // The text list reports a sticker-view index.
    textAdapter = new TextAdapter(textItems, (item) -> onTextItemSelected(item));
    RecyclerView rvText = findViewById(R.id.rv_texts);
    rvText.setLayoutManager(new LinearLayoutManager(this));
    rvText.setAdapter(textAdapter);
    // The sticker list reports two ints that are forwarded unchanged to onStickerItemSelected.
    stickerAdapter = new StickerAdapter(this, stickerItems, (sticker, item) -> onStickerItemSelected(sticker, item));
    RecyclerView rvStickers = findViewById(R.id.rv_sticker);
    rvStickers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    rvStickers.setAdapter(stickerAdapter);

    stickerView = findViewById(R.id.sticker_view);
    stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
      @Override
      public void onStickerAdded(@NonNull Sticker sticker) {
      }

      @Override
      public void onStickerDragFinished(@NonNull Sticker sticker) {
      }

      @Override
      public void onStickerTouchedDown(@NonNull Sticker sticker) {
      }

      @Override
      public void onStickerZoomFinished(@NonNull Sticker sticker) {
      }

      @Override
      public void onStickerClicked(@NonNull Sticker sticker) {
        // A tap on a text sticker pauses and shows the edit icon; when a text editor is already
        // open it stops there, otherwise it opens one for that sticker.
        if (sticker instanceof TextSticker) {
          pausePlayback();
          stickerView.setIcons(
              Arrays.asList(deleteIcon, resizeIcon, flipIcon, editIcon));
          int stickerIndex = stickerView.getSelectedStickerPosition();
          stickerView.setShowBorderAndIcons(true);
          if (getSupportFragmentManager().findFragmentById(R.id.layout_edit) instanceof TextStickerFragment) {
            return;
          }
          openTextEditor(stickerIndex);
        } else {
          // Image stickers get three icons, and a tap does not open the trim editor.
          stickerView.setIcons(Arrays.asList(deleteIcon, resizeIcon, flipIcon));
        }
      }

      @Override
      public void onStickerFlipped(@NonNull Sticker sticker, int direction) {
      }

      @Override
      public void onStickerDoubleTapped(@NonNull Sticker sticker) {
      }

      // index is the removed sticker's old position. Entries above it move down by one, for
      // example stickers 0, 1, 2 with 1 deleted leave the old 2 at index 1; the entry still
      // holding index is then removed with its clip. An open trim or text editor is closed and the
      // menu restored.
      @Override
      public void onStickerDeleted(@NonNull Sticker sticker, int index) {
        // adjust sticker position
        for (int i = 0; i < textItems.size(); i++) {
          if (textItems.get(i).index > index) {
            textItems.get(i).index -= 1;
          }
        }
        for (int i = 0; i < stickerItems.size(); i++) {
          if (stickerItems.get(i).index > index) {
            stickerItems.get(i).index -= 1;
          }
        }
        // The list entry and its clip are removed at the same list position i, which keeps
        // textItems parallel with SpriteQueue and stickerItems parallel with
        // SpriteRegistry.
        if (sticker instanceof TextSticker) {
          for (int i = 0; i < textItems.size(); i++) {
            if (textItems.get(i).index == index) {
              textItems.remove(i);
              textAdapter.notifyItemRemoved(i);
              SpriteQueue.getInstance()
                  .removeAt(i);
              break;
            }
          }
        } else {
          for (int i = 0; i < stickerItems.size(); i++) {
            if (stickerItems.get(i).index == index) {
              stickerItems.remove(i);
              stickerAdapter.notifyItemRemoved(i);
              SpriteRegistry.getInstance()
                  .removeAt(i);
              videoSurface.clearRenderer();
              break;
            }
          }
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_edit);
        if (fragment instanceof StickerTrimFragment) {
          getSupportFragmentManager().popBackStack();
        }
        if (fragment instanceof TextStickerFragment) {
          getSupportFragmentManager().popBackStack();
        }
        restoreMenuAndDuration();
      }
    });

    deleteIcon = new BitmapStickerIcon(
        ContextCompat.getDrawable(this, R.drawable.icon_delete),
        0);
    deleteIcon.setIconEvent(new DeleteIconEvent());

    resizeIcon = new BitmapStickerIcon(
        ContextCompat.getDrawable(this, R.drawable.icon_resize),
        3);
    resizeIcon.setIconEvent(new ZoomIconEvent());

    flipIcon = new BitmapStickerIcon(
        ContextCompat.getDrawable(this, R.drawable.icon_flip),
        1);
    flipIcon.setIconEvent(new FlipHorizontallyEvent());

    // The edit icon calls editSelectedText.
    editIcon = new BitmapStickerIcon(
        ContextCompat.getDrawable(this, R.drawable.icon_edit),
        2);
    editIcon.setIconEvent(new EditIconEvent().setAction(
        this::editSelectedText));
  }

  /**
   * showEdit adds the edit icon for text stickers; the view is unlocked and stickers are
   * constrained.
   */
  private void updateStickerIcons(boolean showEdit) {
    if (showEdit) {
      stickerView.setIcons(Arrays.asList(deleteIcon, resizeIcon, flipIcon, editIcon));
    } else {
      stickerView.setIcons(Arrays.asList(deleteIcon, resizeIcon, flipIcon));
    }
    stickerView.setLocked(false);
    stickerView.setConstrained(true);
  }

  /**
   * Undoes the hiding of the duration row and preview menu group done when an editor opens.
   */
  public void restoreMenuAndDuration() {
    durationLayout.setVisibility(View.VISIBLE);
    menu.setGroupVisible(R.id.menu_preview, true);
  }

  /**
   * Opens the trim editor for an existing image clip: the video seeks to the clip's start, the
   * overlay sticker is made visible and selected, and type is passed as selected position so
   * onTrimApplied replaces the entry in place.
   */
  private void onStickerItemSelected(int type, int index) {
    if (videoSurface.isPlaying()) {
      pausePlayback();
    }
    menu.setGroupVisible(R.id.menu_preview, false);
    durationLayout.setVisibility(View.INVISIBLE);

    // type is the position in SpriteRegistry and stickerItems; index is the position in the
    // sticker view.
    SpriteAnimation clipInfo = SpriteRegistry.getInstance()
        .get(type);
    // hide the rendered copy while the sticker is edited
    videoSurface.getLayerInfo(type).visible = false;

    long startTime = clipInfo.startTime;
    seekTo((int) startTime);
    seekBar.setProgress((int) (startTime / 1000));
    Sticker sticker = stickerView.getStickers().get(index);

    sticker.setAlpha(255);
    stickerView.setIcons(Arrays.asList(deleteIcon, resizeIcon, flipIcon));
    stickerView.setSelectedSticker(sticker);
    stickerView.setShowBorderAndIcons(true);
    stickerView.invalidate();
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.layout_edit,
            StickerTrimFragment.newInstance(videoDurationMs, startTime, clipInfo.endTime, type, this))
        .addToBackStack(null)
        .commit();

    // Only text stickers are switched here, so the image sticker just made visible keeps alpha
    // 255.
    updateStickerVisibility(startTime);
    stickerView.setCanMultiSelect(false);
  }

  /**
   * Returns early because SpriteQueue.getClip would be called on an empty list.
   */
  private void openTextEditor(int selectedStickerIndex) {
    if (textItems.isEmpty()) {
      return;
    }
    // pos stays 0 when the index matches no entry.
    int pos = 0;
    for (int i = 0; i < textItems.size(); i++) {
      if (textItems.get(i).index == selectedStickerIndex) {
        pos = i;
        break;
      }
    }
    StickerTiming timing = SpriteQueue.getInstance().get(pos);
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_edit);
    stickerView.setIcons(Arrays.asList(deleteIcon, resizeIcon, flipIcon, editIcon));
    // An open text editor only receives the new time range and color; otherwise a new one opens in
    // edit mode.
    if (fragment instanceof TextStickerFragment) {
      ((TextStickerFragment) fragment).applyTimeAndColor(timing.startTime,
          timing.endTime, ((TextSticker) timing.sticker).getTextColor());
    } else {
      showTextEditor(timing.startTime, timing.endTime,
          ((TextSticker) timing.sticker).getTextColor(), true);
    }
  }

  /**
   * Pauses, disables multi-select and opens the text editor fragment with callbacks that change
   * the selected text sticker; the preview menu and duration row are hidden until apply or close.
   */
  private void showTextEditor(long startTime, long endTime, int color, boolean isEdit) {
    pausePlayback();
    stickerView.setCanMultiSelect(false);
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(
            R.id.layout_edit, TextStickerFragment.newInstance(videoDurationMs, startTime, endTime, color, isEdit, new TextStickerFragment.TextEditListener() {
              // Live time changes reach SpriteQueue only for an existing text; the loop has no
              // break, so every entry with the selected index is updated.
              @Override
              public void onTimeChanged(long startTime, long endTime, boolean isEdit) {
                if (isEdit) {
                  int selectedPos = stickerView.getSelectedStickerPosition();
                  for (int i = 0; i < textItems.size(); i++) {
                    if (textItems.get(i).index == selectedPos) {
                      StickerTiming timing = SpriteQueue.getInstance().get(i);
                      timing.startTime = startTime;
                      timing.endTime = endTime;
                    }
                  }
                }
              }

              // Color and font changes go straight to the selected text sticker and resize it to
              // its new content.
              @Override
              public void onColorChanged(int color) {
                TextSticker sticker = (TextSticker) stickerView.getSelectedSticker();
                sticker.setTextColor(color);
                sticker.resizeText();
                stickerView.invalidate();
              }

              @Override
              public void onFontChanged(Typeface typeface, int fontIndex) {
                TextSticker sticker = (TextSticker) stickerView.getSelectedSticker();
                sticker.setTypeface(typeface);
                sticker.setFontIndex(fontIndex);
                sticker.resizeText();
                stickerView.invalidate();
              }

              // The overlay copy is made transparent, and updateStickerVisibility shows it again
              // inside its window. An edit updates the label and timing at the matching position;
              // a new text adds a textItems entry and a SpriteQueue timing together, which keeps
              // both lists parallel.
              @Override
              public void onApply(long startTime, long endTime, boolean isEdit) {
                Sticker selected = stickerView.getSelectedSticker();
                selected.setAlpha(0);
                if (isEdit) {
                  int selectedPos = stickerView.getSelectedStickerPosition();
                  for (int i = 0; i < textItems.size(); i++) {
                    if (textItems.get(i).index == selectedPos) {
                      textItems.get(i).label = ((TextSticker) selected).getText();
                      textAdapter.notifyItemChanged(i);
                      StickerTiming timing = SpriteQueue.getInstance().get(i);
                      timing.sticker = selected;
                      timing.startTime = startTime;
                      timing.endTime = endTime;
                      break;
                    }
                  }
                } else {
                  textItems.add(new ClipInfo(stickerView.getSelectedStickerPosition(),
                      ((TextSticker) selected).getText()));
                  textAdapter.notifyDataSetChanged();
                  SpriteQueue.getInstance().add(new StickerTiming(selected, startTime, endTime,
                      1));
                }

                stickerView.setShowBorderAndIcons(false);
                stickerView.invalidate();
                seekTo((int) startTime);
                seekBar.setProgress((int) (startTime / 1000));
                updateStickerVisibility(startTime);
                stickerView.setCanMultiSelect(true);
                menu.setGroupVisible(R.id.menu_preview, true);
              }

              // When isEdit is true the selected sticker is removed; otherwise only its border and
              // icons are hidden.
              @Override
              public void onClose(boolean isEdit) {
                stickerView.setCanMultiSelect(true);
                if (isEdit) {
                  stickerView.removeCurrentSticker();
                } else {
                  stickerView.setShowBorderAndIcons(false);
                }
                menu.setGroupVisible(R.id.menu_preview, true);
              }
            }))
        .addToBackStack(null);
    fragmentTransaction.commit();
    menu.setGroupVisible(R.id.menu_preview, false);
    durationLayout.setVisibility(View.INVISIBLE);
  }

  /**
   * Fits the chosen ratio into the measured area. With an area of 1080×1500, 1080/1500 = 0.72 is
   * below 1.0 for 1:1, so the height becomes 1080; for 16:9 the height becomes 1080 / 1.778 ≈ 607.
   * With 2000×1000 and 1:1, 2.0 ≥ 1.0, so the width becomes 1000.
   */
  private void updatePreviewSize() {
    // 16:9 is the value for mode 0 and for any mode the switch does not list.
    ratioScale = 16.f / 9;
    switch (ratioMode) {
      case 1:
        ratioScale = 4.f / 3;
        break;
      case 2:
        ratioScale = 1.f;
        break;
      case 3:
        ratioScale = 9.f / 16;
        break;
    }

    int newWidth = this.previewWidth;
    int newHeight = this.previewHeight;

    // fit the preview into the available area keeping the selected ratio
    if (newWidth * 1.f / newHeight >= ratioScale) {
      newWidth = (int) (newHeight * ratioScale);
    } else {
      newHeight = (int) (newWidth / ratioScale);
    }

    View preview = findViewById(R.id.preview);
    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) preview.getLayoutParams();
    layoutParams.width = newWidth;
    layoutParams.height = newHeight;
    preview.setLayoutParams(layoutParams);
  }

  /**
   * The music picker closes first; then the trim editor is asked to exit, any other BaseFragment
   * in layout_edit is closed, and only with no editor open does the exit dialog appear.
   */
  @Override
  public void onBackPressed() {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
    if (fragment instanceof MusicSelectFragment) {
      getSupportFragmentManager().popBackStack();
    } else {
      fragment = getSupportFragmentManager().findFragmentById(R.id.layout_edit);
      if (fragment instanceof StickerTrimFragment) {
        ((StickerTrimFragment) fragment).exitEditor();
      } else if (fragment instanceof BaseFragment) {
        ((BaseFragment) fragment).closeFragment(true);
      } else {
        showExitDialog();
      }
    }
  }

  /**
   * A paused or ended editor stays so until the play button is pressed or the bar is dragged.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * When playback already ended, handlePlayStopped has stopped the ticker and music, so nothing is
   * done.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (videoSurface != null) {
      if (!playbackEnded) {
        playPauseButton.setImageResource(R.drawable.ic_play);
        videoSurface.onPause();
        handler.removeCallbacks(progressUpdater);
        musicPlayer.pause();
      }
    }
  }

  /**
   * The color bar stays hidden until the solid color effect is picked.
   */
  private void setupEffectList() {
    colorSeekBar = findViewById(R.id.color_seek_bar);
    colorSeekBar.setOnColorChangeListener(color -> onColorChanged(color));
    colorSeekBar.setVisibility(View.INVISIBLE);
    RecyclerView recyclerView = findViewById(R.id.rv_effects);
    EffectAdapter adapter = new EffectAdapter(this, item -> onEffectSelected(item));
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    recyclerView.setAdapter(adapter);
  }

  /**
   * Each channel is divided by 255 and stored as a string: a color of red 255, green 128, blue 64
   * gives "1.0", "0.5019608" and "0.2509804". A new array is built each time.
   */
  private void onColorChanged(int color) {
    float r = Color.red(color);
    float g = Color.green(color);
    float b = Color.blue(color);

    bgColorValues = new String[] {"" + r / 255.f, "" + g / 255.f, "" + b / 255.f };

    videoSurface.setEffect(bgColorValues);
  }

  /**
   * The color item switches to a solid background with the last chosen color and shows the bar;
   * any other item sets a blur effect and hides it.
   */
  private void onEffectSelected(EffectAdapter.EffectItem item) {
    if (item.colorItem) {
      blurEffectId = -1;
      videoSurface.setEffect(bgColorValues);
      colorSeekBar.setVisibility(View.VISIBLE);
    } else {
      blurEffectId = item.value;
      videoSurface.setEffect(blurEffectId);
      colorSeekBar.setVisibility(View.INVISIBLE);
    }
  }

  private void setupFrameList() {
    RecyclerView recyclerView = findViewById(R.id.rv_frames);
    FrameAdapter adapter = new FrameAdapter(this, 0, position -> {
      onFrameSelected(position);
    });
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    recyclerView.setAdapter(adapter);
  }

  private void setupFilterList() {
    RecyclerView recyclerView = findViewById(R.id.rv_filters);
    FilterAdapter adapter = new FilterAdapter(this, position -> {
      onFilterSelected(position);
    });
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    recyclerView.setAdapter(adapter);
  }

  /**
   * position indexes GlFilterShaders.allShaders directly, so the filter list must have the same
   * order and length.
   */
  private void onFilterSelected(int position) {
    shaderFilterPos = position;
    videoSurface.setShaderFilter(GlFilterShaders.allShaders[position]);
  }

  /**
   * Loads the chosen frame preset into the shared EffectManager, then calls play on the surface.
   */
  private void onFrameSelected(int positon) {
    EffectManager.getInstance()
        .loadPreset(this, positon);
    videoSurface.play();
  }

  /**
   * The label shows the thumb position in milliseconds, progress times 1000, so it moves even
   * while the user is dragging.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    long position = seekBar.getProgress() * 1000;
    durationText.setText(MediaUtils.formatDuration(position));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    userSeeking = true;
  }

  /**
   * The maximum progress times 1000 can reach the duration itself: with 65000 ms, progress 65
   * gives 65000 and the seek is ignored, while with 65400 ms it is allowed. After the end, a seek
   * restarts the ticker and music and clears playbackEnded.
   */
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    userSeeking = false;
    int position = seekBar.getProgress() * 1000;
    if (position >= videoDurationMs) {
      return;
    }
    seekTo(position);
    if (playbackEnded) {
      playbackEnded = false;
      playPauseButton.setImageResource(R.drawable.ic_pause);
      handler.postDelayed(progressUpdater, 300);
      musicPlayer.play();
    }
    updateStickerVisibility(position);
  }

  private void setWatermarkVisible(boolean visible) {
    if (visible) {
      iconWatermark.setVisibility(View.VISIBLE);
      removeWatermarkView.setVisibility(View.VISIBLE);
    } else {
      iconWatermark.setVisibility(View.GONE);
      removeWatermarkView.setVisibility(View.GONE);
    }
  }

  /**
   * Asks only for the remove-watermark product, of type "inapp".
   */
  private void queryWatermarkProduct() {
    SkuDetailsResponseListener listener = ((billingResult, skuDetailsList) -> {
      onSkuDetailsResponse(billingResult, skuDetailsList);
    });

    List<String> triedList = new ArrayList<>();
    triedList.add("com.slideshow.iap.remove_watermark");
    billingManager.querySkuDetails("inapp", triedList, listener);
  }

  /**
   * Response code 0 is the billing OK code. Each returned price is saved under its SKU id, and the
   * watermark product is also kept for the purchase dialog.
   */
  private void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
    if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
      for (Object skuDetailsObj : skuDetailsList) {
        SkuDetails skuDetails = (SkuDetails) skuDetailsObj;
        PreferenceStore.saveStringPreference(this, skuDetails.getSku(), skuDetails.getPrice());
        String sku = skuDetails.getSku();
        switch (sku) {
          case "com.slideshow.iap.remove_watermark":
            watermarkSku = skuDetails;
            break;
        }
      }
    }
  }

  /**
   * Pauses and shows a non-cancelable dialog whose only way to unlock is a rewarded ad.
   * String.replace swaps every "7" in the message for the remote day count.
   */
  private void showUnlockFeatureDialog() {
    pausePlayback();
    View view = LayoutInflater.from(this).inflate(R.layout.dialog_unlock_feature, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(view);
    builder.setCancelable(false);
    dialog = builder.create();
    if (dialog.getWindow() != null) {
      dialog.getWindow()
          .setWindowAnimations(R.style.DialogSlideAnimation);
    }
    TextView descriptionView = view.findViewById(R.id.text_msg);
    descriptionView.setText(getString(R.string.msg_unlock_all_features).replace("7", "" +
        RemoteConfigHelper.getUnlockAllFeatureDay()));
    view.findViewById(R.id.btn_cancel).setOnClickListener((v) -> onCancelUnlockClick(v));
    view.findViewById(R.id.btn_watch_ads).setOnClickListener((v) -> onWatchAdUnlockClick(v));

    dialog.show();
    AnalyticsTracker.logEvent("show_dialog_unlock_feature");
  }

  /**
   * Shows the saved price when the product is known, or a no-connection toast otherwise; tapping
   * the price starts the purchase flow.
   */
  private void showRemoveWatermarkDialog() {
    pausePlayback();
    View view = LayoutInflater.from(this).inflate(R.layout.dialog_remove_watermark, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(view);
    builder.setCancelable(false);
    dialog = builder.create();
    if (dialog.getWindow() != null) {
      dialog.getWindow()
          .setWindowAnimations(R.style.DialogSlideAnimation);
    }
    TextView priceText = (TextView) view.findViewById(R.id.price_watermark);
    if (watermarkSku != null) {
      priceText.setText(watermarkSku.getPrice());
    } else {
      Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
    }
    view.findViewById(R.id.btn_cancel).setOnClickListener((v) -> onCancelWatermarkClick(v));
    view.findViewById(R.id.btn_watch_ads).setOnClickListener((v) -> onWatchAdWatermarkClick(v));
    priceText.setOnClickListener((v) -> onBuyWatermarkClick(v));
    dialog.show();
  }

  private void onCancelUnlockClick(View view) {
    dialog.dismiss();
  }

  private void onWatchAdWatermarkClick(View view) {
    showRewardAd();
    dialog.dismiss();
  }

  private void onBuyWatermarkClick(View view) {
    billingManager.launchPurchaseFlow(watermarkSku);
    dialog.dismiss();
  }

  private void onCancelWatermarkClick(View view) {
    dialog.dismiss();
  }

  private void onWatchAdUnlockClick(View view) {
    showRewardAd();
    dialog.dismiss();
  }

  /**
   * The starting text decides whether the confirm handler adds or edits; the cursor is put at the
   * end and the soft keyboard is asked to show.
   */
  private void showTextInputDialog(String initText) {
    View dialogView = View.inflate(this, R.layout.dialog_text_input, null);
    EditText editText = dialogView.findViewById(R.id.edit_text);
    editText.setText(initText);
    editText.setSelection(initText.length());
    Dialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.input_text)
        .setView(dialogView)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok,
            (dialog1, which) -> onTextInputConfirm(editText, initText, dialog1, which))
        .setNegativeButton(android.R.string.cancel, (dialog1, which) -> onTextInputCancel(dialog1, which))
        .create();
    if (dialog.getWindow() != null) {
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    dialog.show();
  }

  /**
   * Does nothing when ads are off; otherwise calls MediaUtils.updateBadgeCount when the remote
   * flag is set, or about half the time, when the current millisecond count is even.
   */
  public void maybeShowInterstitialAd() {
    if (MyApplication.adsEnabled) {
      if (RemoteConfigHelper.isAlwaysShowFullAds() || System.currentTimeMillis() % 2 == 0) {
        MediaUtils.updateBadgeCount(this);
      }
    }
  }

  /**
   * Shows the preloaded rewarded ad if it is ready; otherwise it shows a toast and, when a network
   * is up, starts loading a new one. Closing the ad also loads a new one.
   */
  public void showRewardAd() {
    RewardedAdCallback rewardAdListener = new RewardedAdCallback() {
      @Override
      public void onRewardedAdFailedToShow(AdError adError) {

      }

      @Override
      public void onUserEarnedReward(@NonNull RewardItem reward) {
        // An earned reward removes the watermark for this session and stores the unlock start
        // time.
        AnalyticsTracker.logEvent("watch_video_ad_unlock_feature_success");
        removeWatermark = true;
        iconWatermark.setVisibility(View.GONE);
        removeWatermarkView.setVisibility(View.GONE);
        PreferenceStore.setUnlockFeatureStartTime(VideoEditorActivity.this,
            System.currentTimeMillis());
      }

      @Override
      public void onRewardedAdOpened() {
      }

      @Override
      public void onRewardedAdClosed() {
        rewardAd = loadRewardAd();
      }
    };

    AnalyticsTracker.logEvent("watch_video_ad_unlock_feature");
    if (rewardAd != null && rewardAd.isLoaded()) {
      rewardAd.show(this, rewardAdListener);
    } else if (MediaUtils.isNetworkConnected(this)) {
      Toast.makeText(this, R.string.msg_load_reward_ad_fail,
          Toast.LENGTH_SHORT).show();
      rewardAd = loadRewardAd();
    } else {
      Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Returns null for premium users, and showRewardAd treats null like an ad that is not loaded.
   */
  public RewardedAd loadRewardAd() {
    RewardedAd rewardedAd = null;
    if (!PreferenceStore.getBooleanValue(this, "pref_premium", false)) {
      rewardedAd = new RewardedAd(this,
          RemoteConfigHelper.getRewardedAdId());
      RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
        }

        @Override
        public void onRewardedAdLoaded() {
        }
      };
      rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }
    return rewardedAd;
  }

  /**
   * A stored type of 0 checks the hardware radio, any other value checks x264; each row keeps the
   * two radios exclusive by hand, and only OK saves the choice.
   */
  private void showEncoderDialog() {
    if (videoSurface.isPlaying()) {
      pausePlayback();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.video_encoder);
    final int type = PreferenceStore.getLegacyVideoEncoderType(this);
    View view = LayoutInflater.from(this)
        .inflate(R.layout.dialog_video_editor_encoder, null);
    RadioButton x264Radio = view.findViewById(R.id.radio_x264);
    RadioButton hardwareRadio = view.findViewById(R.id.radio_hardware);
    if (type == 0) {
      hardwareRadio.setChecked(true);
    } else {
      x264Radio.setChecked(true);
    }
    view.findViewById(R.id.encoder_x264).setOnClickListener(v -> {
      x264Radio.setChecked(true);
      hardwareRadio.setChecked(false);
    });
    view.findViewById(R.id.encoder_hardware).setOnClickListener(v -> {
      x264Radio.setChecked(false);
      hardwareRadio.setChecked(true);
    });
    builder.setView(view);
    builder.setPositiveButton(android.R.string.ok,
        (di, i) -> onEncoderConfirm(hardwareRadio, di, i));
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * Stores 0 for the hardware encoder and 1 for x264.
   */
  private void onEncoderConfirm(RadioButton hardwareRadio, DialogInterface dialog, int which) {
    if (hardwareRadio.isChecked()) {
      PreferenceStore.setLegacyVideoEncoderType(this, 0);
    } else {
      PreferenceStore.setLegacyVideoEncoderType(this, 1);
    }
  }
}
