/*
 * Displays one photo full screen: the path from the "photo_path" intent extra is loaded into the
 * image view with Glide, and tapping the image closes the activity.
 */
package com.media.soltara.slideshow.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.slideshow.likee.videomaker.shortvideo.like.R;

public class PreviewPhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_photo);

        ImageView previewImage = findViewById(R.id.iv_preview);
        previewImage.setOnClickListener(view -> onPreviewClick(view));

        String photoPath = getIntent().getStringExtra("photo_path");
        Glide.with(this).load(photoPath).into(previewImage);
    }

    private void onPreviewClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, finishAfterTransition reverses the entry transition before
            // closing, and older versions fall back to a plain finish.
            finishAfterTransition();
        } else {
            finish();
        }
    }
}
