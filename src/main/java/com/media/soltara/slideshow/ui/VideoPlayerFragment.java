/*
 * Shows a finished video with a thumbnail, a play button and share buttons. newInstance stores the
 * title, the path and a menu flag in the arguments. setupViews reads the title and path back,
 * loads a native ad when ads are on, sets up the toolbar and thumbnail, and sends the six buttons
 * to onClick. Playback and sharing both read videoPath, so setupViews must run first. What back
 * navigation does depends on which activity hosts the fragment.
 */
package com.media.soltara.slideshow.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bsoft.core.NativeAdLoader;
import com.bumptech.glide.Glide;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.editor.SaveVideoActivity;
import com.media.soltara.slideshow.exoplayer.ExoPlayerActivity;
import com.media.soltara.slideshow.util.FileUriUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;

public class VideoPlayerFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Bundle key under which newInstance writes the menu flag.
     */
    private static final String HAS_MENU_KEY = "has_menu";

    private String videoPath;

    private String videoTitle;

    /**
     * Shorthand that stores hasMenu as false.
     */
    public static VideoPlayerFragment newInstance(String title, String videoPath) {
        return newInstance(title, videoPath, false);
    }

    public static VideoPlayerFragment newInstance(String title, String videoPath, boolean hasMenu) {
        Bundle bundle = new Bundle();
        bundle.putString("video_title", title);
        bundle.putString("video_path", videoPath);
        bundle.putBoolean(HAS_MENU_KEY, hasMenu);
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupViews(View view) {
        // Both values come from the bundle built in newInstance, and a fragment created any other
        // way has no arguments to read here.
        videoTitle = getArguments().getString("video_title");
        videoPath = getArguments().getString("video_path");

        // The ad is requested only while the app-wide adsEnabled flag is true.
        if(MyApplication.adsEnabled) {
            NativeAdLoader.Builder builder = new NativeAdLoader.Builder(requireContext());
            FrameLayout adContainer = view.findViewById(R.id.layout_ad_native);
            builder.setContainer(adContainer)
                    .setLayoutRes(R.layout.layout_ad_native)
                    .setAdUnitId(getString(R.string.ad_native_id))
                    .build().load();
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(videoTitle);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The navigation icon goes through goBack, so the host-dependent handling below applies to
        // it.
        toolbar.setNavigationOnClickListener(view1 -> onNavigationClicked(view1));

        ImageView imageView = view.findViewById(R.id.video_thumbnail);
        // Glide is scoped to the host activity here, and the video path is loaded straight into
        // the thumbnail view.
        Glide.with(requireActivity())
                .load(videoPath)
                .into(imageView);

        // All six buttons share onClick, which branches on the clicked view's id.
        view.findViewById(R.id.btn_play_video).setOnClickListener(this);
        view.findViewById(R.id.btn_share_fb).setOnClickListener(this);
        view.findViewById(R.id.btn_share_youtube).setOnClickListener(this);
        view.findViewById(R.id.btn_share_insta).setOnClickListener(this);
        view.findViewById(R.id.btn_share_twitter).setOnClickListener(this);
        view.findViewById(R.id.btn_share_other).setOnClickListener(this);
    }

    private void onNavigationClicked(View view) {
        goBack();
    }

    @Override
    protected void goBack() {
        // Inside SaveActivity or SaveVideoActivity the whole activity is finished, and any other
        // host gets the base back behaviour.
        if(requireActivity() instanceof SaveActivity) {
            requireActivity().finish();
        } else if(requireActivity() instanceof SaveVideoActivity) {
            requireActivity().finish();
        } else {
            super.goBack();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    private void shareVideoToApp(Context context, String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setPackage(packageName);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(context, new File(videoPath)));
        context.startActivity(Intent.createChooser(shareIntent, getString(R.string.share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Opens the chooser for any app that accepts video/mp4, and the read grant lets the receiver
     * open the URI built from videoPath.
     */
    private void shareVideo() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(getContext(), new File(videoPath)));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play_video:
                // Hands the path and title to the player activity under the same keys this
                // fragment's own arguments use.
                Intent intent = new Intent(requireActivity(), ExoPlayerActivity.class);
                intent.putExtra("video_path", videoPath);
                intent.putExtra("video_title", videoTitle);
                startActivity(intent);
                break;
            // The four app buttons differ only in the fixed package name they pass to
            // shareVideoToApp.
            case R.id.btn_share_insta:
                shareVideoToApp(requireContext(), "com.instagram.android");
                break;
            case R.id.btn_share_fb:
                shareVideoToApp(requireContext(), "com.facebook.katana");
                break;
            case R.id.btn_share_twitter:
                shareVideoToApp(requireContext(), "com.twitter.android");
                break;
            case R.id.btn_share_youtube:
                shareVideoToApp(requireContext(), "com.google.android.youtube");
                break;
            // The fallback share has no package restriction, so any matching app can receive the
            // video.
            case R.id.btn_share_other:
                shareVideo();
                break;
        }
    }
}
