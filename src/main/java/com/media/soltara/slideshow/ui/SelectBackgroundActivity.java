/*
 * Hosts BackgroundSelectFragment in main_layout and routes the back key to it.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.slideshow.likee.videomaker.shortvideo.like.R;

public class SelectBackgroundActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // A BaseFragment handles back itself through goBack; otherwise default back runs with a
        // fade.
        if (fr instanceof BaseFragment) {
            ((BaseFragment) fr).goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_background);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, new BackgroundSelectFragment()).commit();
    }
}
