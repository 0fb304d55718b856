/*
 * Drives the home hub's buttons and lists after startToHome, and checks which screen, intent or
 * view state each one leads to. Some tests grant the storage permissions beforehand through the
 * application shadow; one goes through the Dexter prompt instead. The recent-videos test seeds
 * files and database rows before launch, and the ad test puts a native ad into AdManager before
 * launch. tearDown destroys the AdManager singleton and resets the database so no ad or rows carry
 * over to the next test.
 */
package com.media.soltara.slideshow.ui;

import static com.media.soltara.slideshow.ui.MainActivityTest.idle;
import static com.media.soltara.slideshow.ui.MainActivityTest.startToHome;
import static com.media.soltara.slideshow.ui.MainActivityTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.AdManager;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.karumi.dexter.DexterActivity;
import com.media.soltara.slideshow.exoplayer.ExoPlayerActivity;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.media.SlideshowDatabase;
import app.media.VideoItem;

/** The home hub's own entries (the other areas' tests open their screens from it). */
@RunWith(RobolectricTestRunner.class)
public class HomeHubFragmentTest {
    /**
     * Both storage permissions, granted together either before launch or from the prompt.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @After
    public void tearDown() {
        AdManager.getInstance().destroy();
        SlideshowDatabase.resetInstance();
    }

    @Test
    public void videoEditorOpensOnceTheUserGrantsStorage() {
        MainActivity activity = startToHome();
        activity.findViewById(R.id.btn_edit_video).performClick();
        idle(0);
        // With nothing granted, the click starts Dexter's permission activity instead of the
        // editor, and that intent is captured from the application shadow.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());

        // The system prompt: the user allows both permissions.
        DexterActivity prompt = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        // The grant is recorded on the shadow before the result callback, so any permission check
        // made while the result is handled sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        prompt.onRequestPermissionsResult(42, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(0);

        // After the grant the video picker is on top.
        assertTrue(top(activity) instanceof SelectVideoFragment);
    }

    @Test
    public void videoFrameOpensThePickerForAFrameSlideshow() {
        // Granted before launch, so the click goes straight to the picker with no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = startToHome();
        activity.findViewById(R.id.btn_video_frame).performClick();
        idle(0);

        assertTrue(top(activity) instanceof SlideshowSelectFragment);
        // The picker receives the has_video_frame argument set to true.
        assertTrue(top(activity).requireArguments().getBoolean("has_video_frame"));
    }

    @Test
    public void adsButtonOpensTheStoreAndIsHiddenForAdFreeUsers() {
        MainActivity activity = startToHome();
        activity.findViewById(R.id.btn_ads).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.photo.video.editor.slideshow.videomaker", store.getDataString());

        // The flag is set after launch; going to settings and back shows home again, and only then
        // is the ads button expected hidden.
        PreferenceStore.saveBoolean(activity, "pref_remove_ads", true);
        activity.findViewById(R.id.btn_setting).performClick();
        idle(0);
        activity.onBackPressed();
        idle(0);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_ads).getVisibility());
    }

    @Test
    public void recentVideosAreListedAndATapPlaysOne() throws Exception {
        VideoItem.sortBy = 1; // a fresh start's order (newest first); another screen may have changed it
        VideoItem.sortOrder = 1;
        SlideshowDatabase db = SlideshowDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Six videos are saved, their last argument growing by 1000 each; with newest-first order
        // and a list of five, video 6 comes first and video 1 is left out.
        for (int i = 1; i <= 6; i++) {
            File file = new File(MediaUtils.getSlideshowFolderPath(), "video" + i + ".mp4");
            file.getParentFile().mkdirs();
            file.createNewFile();
            db.insertVideo(RuntimeEnvironment.getApplication(),
                    new VideoItem(0, "Video " + i, file.getPath(), 65_000, "1280x720", i * 1000L));
        }
        MainActivity activity = startToHome();

        RecyclerView list = activity.findViewById(R.id.rv_videos);
        assertEquals(5, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Video 6", ((TextView) first.findViewById(R.id.text_title)).getText().toString());
        assertEquals("01:05", ((TextView) first.findViewById(R.id.text_duration)).getText().toString());

        // The tap passes the file path and the title to the player activity as extras.
        first.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("video_path").endsWith("video6.mp4"));
        assertEquals("Video 6", play.getStringExtra("video_title"));
    }

    @Test
    public void homeShowsTheFirstCachedNativeAd() {
        // Only the getters shown are overridden; the null star rating is what leaves the stars
        // view hidden, while the headline and advertiser fill their text views.
        AdManager.getInstance().setNativeAd(new UnifiedNativeAd() {
            public String getHeadline() { return "Great app"; }
            public String getCallToAction() { return "Install"; }
            public NativeAd.Image getIcon() { return null; }
            public Double getStarRating() { return null; }
            public String getAdvertiser() { return "Maker"; }
        });
        // The ad is cached before launch so home can show it as it is built.
        MainActivity activity = startToHome();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals("Great app", ((TextView) activity.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Maker", ((TextView) activity.findViewById(R.id.ad_advertiser)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_stars).getVisibility());
    }
}
