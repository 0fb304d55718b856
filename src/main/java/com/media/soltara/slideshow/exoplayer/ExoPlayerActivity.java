/*
 * Plays the video file from the intent in a VideoView with a MediaController anchored to it, under
 * a toolbar whose back arrow finishes the activity.
 */
package com.media.soltara.slideshow.exoplayer;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.slideshow.likee.videomaker.shortvideo.like.R;

/**
 * Plays one video file full screen (extras "video_path" and "video_title") with the platform's
 * VideoView and its MediaController.
 */
public class ExoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("video_title"));
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        VideoView videoView = findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        // Anchoring to the video view places the playback controls over it.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(getIntent().getStringExtra("video_path"));
        // start may be called before the file is ready; VideoView begins playback once it has
        // prepared.
        videoView.start();
    }
}
