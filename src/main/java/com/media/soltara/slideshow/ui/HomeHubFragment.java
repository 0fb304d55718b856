/*
 * Builds the home screen. onViewCreated inflates the layout, wires every button to onClick, shows
 * a cached native ad unless ads were removed, and starts a background load of recent videos into a
 * horizontal list whose taps open ExoPlayerActivity. For each entry that needs storage, onClick
 * checks read and write access. With access, it stacks the entry's fragment on main_layout with a
 * back-stack entry and asks MainActivity for an interstitial. Without it, requestPermissionAndOpen
 * asks through Dexter and opens the same entry from its callback. videoList is shared by reference
 * with the adapter and is filled by LoadVideosTask on the main thread.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.AdManager;
import com.bsoft.core.DialogHelper;
import com.soltara.editimage.activity.EditImageActivity;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.exoplayer.ExoPlayerActivity;
import com.media.soltara.slideshow.util.AnalyticsTracker;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PreferenceStore;
import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media.SlideshowDatabase;
import app.media.VideoItem;
import app.media.VideoListAdapter;

/**
 * Home screen. Each entry that needs storage access checks it first. When access is missing, it
 * asks for it and resumes the same entry through an ACTION_* code.
 */
public class HomeHubFragment extends Fragment implements View.OnClickListener {


    /**
     * These codes tell the permission callback which entry to open once access is granted.
     */
    private static final int ACTION_SLIDESHOW = 0;
    private static final int ACTION_STUDIO = 1;
    private static final int ACTION_DRAFT = 2;
    private static final int ACTION_PHOTO_EDITOR = 3;
    private static final int ACTION_VIDEO_FRAME = 4;
    /**
     * Each code has exactly one case in requestPermissionAndOpen's switch. A new entry needs both
     * a code and a case there, or a grant would open nothing.
     */
    private static final int ACTION_VIDEO_EDITOR = 5;


    /**
     * Opened in the market when the video frame feature is disabled, and from the ads button.
     */
    private String marketPackage = "com.photo.video.editor.slideshow.videomaker";
    /**
     * Found in onViewCreated, which registers it with onClick; the switch reaches it through
     * R.id.btn_video_frame.
     */
    private ImageView videoFrameButton;
    private TextView videoFrameText;
    private FrameLayout adContainer;



    /**
     * Created once per view in onViewCreated and handed to videoAdapter by reference. Only
     * LoadVideosTask.onPostExecute changes its contents.
     */
    private List<VideoItem> videoList;
    private VideoListAdapter videoAdapter;

    /**
     * The image picker calls this with the chosen path. It passes the hosting activity, the image
     * folder, the ads flag and MainActivity's REQUEST_PHOTO_EDIT code, then logs the analytics
     * event after the start call.
     */
    private void openPhotoEditor(String file){
        EditImageActivity.start(requireActivity(), file, MediaUtils.getImageFolderPath(), MyApplication.adsEnabled, MainActivity.REQUEST_PHOTO_EDIT);
        AnalyticsTracker.logEvent("photo_editor_screen_preview");
    }

    /**
     * Reached from each tap in the recent-videos list through the adapter's callback. Path and
     * title travel as the extras video_path and video_title.
     */
    private void openVideoPlayer(String vidPath, String vidName) {
        Intent intent = new Intent(requireActivity(), ExoPlayerActivity.class);
        intent.putExtra("video_path", vidPath);
        intent.putExtra("video_title", vidName);
        startActivity(intent);
    }

    /**
     * The screen is added on top of home, so home stays underneath and Back returns to it. The
     * commit is asynchronous.
     */
    private void addFragmentWithBackStack(Fragment f) {
        // Because add keeps home's view alive underneath, home is not rebuilt on Back. The four
        // animations cover enter, exit, pop enter and pop exit, so both opening and Back fade.
        requireActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .add(R.id.main_layout, f)
                .addToBackStack(null)
                .commit();
    }

    /**
     * replace removes home's view. The back stack entry restores it on Back.
     */
    private void replaceFragmentNow(Fragment f) {
        // Only the photo editor grant path calls this. Because replace destroys home's view, Back
        // rebuilds it and onViewCreated runs again, which refetches the ad and starts a new video
        // load.
        requireActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.main_layout, f).addToBackStack(null)
                .commit();
    }

    /**
     * Premium users see neither the ads button nor the ad view. Otherwise only the first cached
     * native ad is shown, and the view is hidden when none is cached.
     */
    private void loadNativeAd(View v) {
        // When pref_remove_ads is missing it counts as false, so ads show by default.
        boolean isPremium = PreferenceStore.getBooleanValue(requireContext(), "pref_remove_ads", false);
        if (isPremium) {
            v.findViewById(R.id.btn_ads).setVisibility(View.GONE);
            v.findViewById(R.id.ad_view).setVisibility(View.GONE);
            return;
        }
        // An empty list hides only ad_view and leaves btn_ads visible, unlike the premium branch
        // that hides both.
        List<UnifiedNativeAd> listAd = AdManager.getInstance().getNativeAds();


        if (!listAd.isEmpty()) {
            // Only index 0 is used; with three cached ads the other two are ignored here.
            UnifiedNativeAd ad = listAd.get(0);
            MediaUtils.populateNativeAd(ad, v.findViewById(R.id.ad_view));
        } else {
            v.findViewById(R.id.ad_view).setVisibility(View.GONE);
        }
    }


    /**
     * Used by the settings button. As with any replace, returning with Back recreates home's view,
     * so the ad and video list load again.
     */
    private void replaceFragmentWithBackStack(Fragment f) {
        requireActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.main_layout, f).addToBackStack(null)
                .commit();
    }

    /**
     * The callback runs later, after the system dialog. Only when both permissions are granted is
     * the stored action opened; any denial shows the permission dialog instead.
     */
    private void requestPermissionAndOpen(int action) {
        // Read and write are requested together. The anonymous listener is built per call and
        // captures action, so each request opens its own target.
        Dexter.withContext(requireActivity()).withPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        // All or nothing: granting read but denying write still lands in the
                        // dialog branch.
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            switch (action) {
                                case ACTION_SLIDESHOW:
                                    // This grant path opens the picker directly;
                                    // MediaUtils.cleanupCaches and the interstitial run only on
                                    // the click path in onClick.
                                    addFragmentNow(SlideshowSelectFragment.newInstance(0, -1, false));
                                    AnalyticsTracker.logEvent("slideshow_btn_click");
                                    break;
                                case ACTION_STUDIO:
                                    addFragmentNow(StudioFragment.newInstance());
                                    break;
                                case ACTION_DRAFT:
                                    addFragmentNow(new DraftTabsFragment());
                                    break;
                                case ACTION_PHOTO_EDITOR:
                                    AnalyticsTracker.logEvent("photo_editor_btn_click");
                                    // The lambda carries the picked path to openPhotoEditor, as
                                    // the method reference does in onClick.
                                    replaceFragmentNow(SlideshowSelectFragment.newInstanceWithListener(1, -1, file -> openPhotoEditor(file)));
                                    break;
                                case ACTION_VIDEO_FRAME:
                                    addFragmentNow(SlideshowSelectFragment.newInstance(0, -1, true));
                                    AnalyticsTracker.logEvent("video_frame_btn_click");
                                    break;
                                case ACTION_VIDEO_EDITOR:
                                    AnalyticsTracker.logEvent("video_editor_btn_click");
                                    addFragmentNow(SelectVideoFragment.newInstance());
                                    break;
                            }
                        } else {
                            // Reached on any denial, whether or not the user asked not to be
                            // prompted again.
                            DialogHelper.showPermissionDialog(requireActivity(), 11, null);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Continuing lets the system prompt still appear after a rationale is due.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Same transaction as addFragmentWithBackStack: a faded add over home on main_layout with a
     * back-stack entry, so Back pops only the new fragment.
     */
    private void addFragmentNow(Fragment f) {
        requireActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .add(R.id.main_layout, f).addToBackStack(null)
                .commit();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Every id registered in onViewCreated has a case here, and a click
        // from any other view does nothing.
        switch (view.getId()) {
            case R.id.btn_slideshow:
                // Caches are cleared only when a new slideshow is started, before the picker
                // opens. The interstitial is shown after the navigation is queued.
                if (MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    MediaUtils.cleanupCaches();
                    AnalyticsTracker.logEvent("slideshow_btn_click");
                    // The video frame entry below calls the same factory and differs only in its
                    // last flag, true instead of false.
                    addFragmentWithBackStack(SlideshowSelectFragment.newInstance(0, -1, false));
                    ((MainActivity) requireActivity()).showInterstitial();
                } else {
                    requestPermissionAndOpen(ACTION_SLIDESHOW);
                }
                break;
            // The more icon and the studio button open the same screen.
            case R.id.ic_more:
            case R.id.btn_studio:
                if (MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    addFragmentWithBackStack(StudioFragment.newInstance());
                    ((MainActivity) requireActivity()).showInterstitial();
                } else {
                    requestPermissionAndOpen(ACTION_STUDIO);
                }
                break;
            case R.id.btn_premium:
                // The paywall needs no storage access and shows no interstitial.
                addFragmentWithBackStack(PremiumFragment.newInstance());
                break;
            case R.id.btn_setting:
                // Settings replaces home instead of stacking on it.
                replaceFragmentWithBackStack(SettingsFragment.newInstance());
                ((MainActivity) requireActivity()).showInterstitial();
                break;
            case R.id.btn_video_frame:
                // A remote flag turns video frame on or off. When it is off, the button sends the
                // user to the market instead.
                if (RemoteConfigHelper.isEnableVideoFrame()) {
                    if (MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        MediaUtils.cleanupCaches();
                        AnalyticsTracker.logEvent("video_frame_btn_click");
                        addFragmentWithBackStack(SlideshowSelectFragment.newInstance(0, -1, true));
                        ((MainActivity) requireActivity()).showInterstitial();
                    } else {
                        requestPermissionAndOpen(ACTION_VIDEO_FRAME);
                    }
                } else {
                    DialogHelper.openMarket(requireContext(), marketPackage);
                }
                break;
            case R.id.btn_ads:
                DialogHelper.openMarket(requireContext(), marketPackage);
                break;
            case R.id.btn_draft:
                if (MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Built with its constructor rather than a factory, on both this path and the
                    // grant path.
                    addFragmentWithBackStack(new DraftTabsFragment());
                    ((MainActivity) requireActivity()).showInterstitial();
                } else {
                    requestPermissionAndOpen(ACTION_DRAFT);
                }
                break;
            case R.id.btn_edit_photo:


                if (MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AnalyticsTracker.logEvent("photo_editor_btn_click");
                    // The picker hands the chosen image path to the photo editor.
                    addFragmentWithBackStack(SlideshowSelectFragment.newInstanceWithListener(1, -1, this::openPhotoEditor));

                    ((MainActivity) requireActivity()).showInterstitial();
                } else {
                    requestPermissionAndOpen(ACTION_PHOTO_EDITOR);
                }
                break;
            case R.id.btn_edit_video:
                if (MediaUtils.hasPermissions(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The transaction here is the same as addFragmentWithBackStack's. In this case
                    // the analytics event is logged after the navigation is queued, not before.
                    addFragmentNow(SelectVideoFragment.newInstance());
                    AnalyticsTracker.logEvent("video_editor_btn_click");
                    ((MainActivity) requireActivity()).showInterstitial();
                } else {
                    requestPermissionAndOpen(ACTION_VIDEO_EDITOR);
                }
                break;
        }
    }

    @Nullable

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adContainer = view.findViewById(R.id.layout_ad_native);
        // loadNativeAd only changes the visibility of btn_ads and ad_view, so running it before
        // the listeners are set has no effect on them.
        loadNativeAd(view);
        videoFrameButton = view.findViewById(R.id.btn_video_frame);
        videoFrameText = view.findViewById(R.id.text_video_frame);

        // The adapter holds this same list object. The loader fills it in place on the main
        // thread, so the adapter only needs a refresh afterwards.
        videoList = new ArrayList<>();
        // getContext() is available here because onViewCreated runs while the fragment is
        // attached. openVideoPlayer becomes the item tap callback.
        videoAdapter = new VideoListAdapter(getContext(), videoList, this::openVideoPlayer);

        RecyclerView rv = view.findViewById(R.id.rv_videos);
        // Horizontal and not reversed, so the first item of the sorted list sits at the left.
        rv.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        rv.setAdapter(videoAdapter);
        view.findViewById(R.id.btn_slideshow).setOnClickListener(this);
        view.findViewById(R.id.btn_studio).setOnClickListener(this);

        view.findViewById(R.id.ic_more).setOnClickListener(this);
        view.findViewById(R.id.btn_setting).setOnClickListener(this);
        view.findViewById(R.id.btn_premium).setOnClickListener(this);
        // Registered through the field, which holds the same btn_video_frame view the switch
        // matches.
        videoFrameButton.setOnClickListener(this);
        view.findViewById(R.id.btn_draft).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_photo).setOnClickListener(this);
        view.findViewById(R.id.btn_ads).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_video).setOnClickListener(this);

        // The thread pool keeps the load from waiting behind other tasks on the default serial
        // executor.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AnalyticsTracker.logEvent("on_screen_home");
    }

    /**
     * The class is inner rather than static so onPostExecute can reach videoList and videoAdapter
     * directly. The annotation silences lint's warning about that link, which lasts while the task
     * runs.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<VideoItem>> {
        @Override
        protected List<VideoItem> doInBackground(Void... voids) {
            // Query database
            SlideshowDatabase db = SlideshowDatabase.getInstance(requireContext());
            List<VideoItem> recentVideos = db.getRecentVideos(5); // Get 5 recent videos
            // The order comes from VideoItem's own comparison.
            Collections.sort(recentVideos);
            // The sorted list goes to onPostExecute, which AsyncTask runs on the main thread.
            return recentVideos;

        }

        @Override
        protected void onPostExecute(List<VideoItem> recentVideos) {
            // Update the list
            videoList.clear();
            // The items are copied into the shared list instead of the reference being swapped,
            // which keeps the adapter pointing at the right object. An empty result from the
            // database leaves the row empty.
            videoList.addAll(recentVideos);
            // Runs on the main thread after loading, so the adapter redraws the filled list.
            videoAdapter.notifyDataSetChanged();
        }
    }
}
