/*
 * Shows a saved photo and lets the user open it full screen, share it, or tap Save. newInstance
 * stores the photo path in the arguments. setupViews reads that path back, loads the preview with
 * Glide, loads a native ad when ads are on, and sends the five action buttons to onClick. Every
 * preview and share action builds its intent from photoPath, so setupViews must run before any of
 * them.
 */
package com.media.soltara.slideshow.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;

import com.bsoft.core.NativeAdLoader;
import com.bumptech.glide.Glide;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.FileUriUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.io.File;

public class SaveImageFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Null until setupViews copies it from the arguments.
     */
    private String photoPath;

    private ImageView previewImage;

    /**
     * setupViews reads photo_path back from these arguments, so the fragment should be created
     * through this method.
     */
    public static SaveImageFragment newInstance(String photoPath) {
        Bundle bundle = new Bundle();
        bundle.putString("photo_path", photoPath);
        SaveImageFragment fragment = new SaveImageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupViews(View view) {
        photoPath = getArguments().getString("photo_path");
        previewImage = view.findViewById(R.id.iv_preview);
        previewImage.setOnClickListener(view1 -> openPreview(view1));

        // Glide is scoped through the preview view's host, and the path string is handed to it as
        // the source.
        Glide.with(previewImage)
                .load(photoPath)
                .into(previewImage);
        // The native ad is requested only while the app-wide adsEnabled flag is true, and it goes
        // into the layout_ad_native container.
        if(MyApplication.adsEnabled) {
            NativeAdLoader.Builder builder = new NativeAdLoader.Builder(requireContext());
            FrameLayout viewAdmod = view.findViewById(R.id.layout_ad_native);
            builder.setContainer(viewAdmod)
                    .setLayoutRes(R.layout.layout_ad_native)
                    .setAdUnitId(getString(R.string.ad_native_id))
                    .build().load();
        }
        // The back icon pops the fragment back stack directly and does not go through goBack.
        view.findViewById(R.id.iv_back).setOnClickListener(view1 -> navigateBack(view1));
        // These five buttons share onClick, which branches on the clicked view's id.
        view.findViewById(R.id.btn_share_fb).setOnClickListener(this);
        view.findViewById(R.id.btn_share_insta).setOnClickListener(this);
        view.findViewById(R.id.btn_share_twitter).setOnClickListener(this);
        view.findViewById(R.id.btn_share_other).setOnClickListener(this);
        view.findViewById(R.id.btn_Save).setOnClickListener(this);
    }

    private void openPreview(View view) {
        // Both branches send the same photo_path extra, and only API 21 and up add the scene
        // transition, since shared-element animations start at that level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(requireActivity(), PreviewPhotoActivity.class);
            intent.putExtra("photo_path", photoPath);
            // Shared element transition from the preview image to the full-screen view
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), previewImage, "profile");
            // The target activity must give its image the transition name "profile" for the
            // element to animate across.
            startActivity(intent, options.toBundle());
        } else {
            Intent intent = new Intent(requireActivity(), PreviewPhotoActivity.class);
            intent.putExtra("photo_path", photoPath);
            startActivity(intent);
        }
    }

    /**
     * Runs the base back handling first and then asks the host to show an interstitial, so the
     * host must be a MainActivity for the cast to succeed.
     */
    @Override
    protected void goBack() {
        super.goBack();
        ((MainActivity) requireActivity()).showInterstitial();
    }

    private void navigateBack(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_save_image, container, false);
    }

    /**
     * setPackage limits the ACTION_SEND target to packageName, and the chooser wraps it. NEW_TASK
     * is set on both intents so the start works from the passed context even when that context is
     * not an activity.
     */
    public void shareToApp(Context context, String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setPackage(packageName);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(context, new File(photoPath)));
        context.startActivity(Intent.createChooser(shareIntent, getString(R.string.share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Offers the image to any app that accepts image/jpg, and the read-URI grant lets the receiver
     * open the URI that FileUriUtils builds from photoPath.
     */
    public void shareImage() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(getContext(), new File(photoPath)));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    @Override
    public void onClick(View view) {
        // The three app buttons pass fixed package names to shareToApp, and btn_share_other opens
        // the unrestricted chooser instead.
        switch (view.getId()) {
            case R.id.btn_share_insta:
                shareToApp(requireContext(), "com.instagram.android");
                break;
            case R.id.btn_share_fb:
                shareToApp(getContext(), "com.facebook.katana");
                break;
            case R.id.btn_share_twitter:
                shareToApp(requireContext(), "com.twitter.android");
                break;
            case R.id.btn_share_other:
                shareImage();
                break;
            // Save only shows a toast naming a fixed folder, and no file is written in this
            // method.
            case R.id.btn_Save:
                Toast.makeText(requireContext(), getString(R.string.saved_to) + " /storage/emulated/0/Slideshow/Photo", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
