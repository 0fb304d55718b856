/*
 * Hosts the image editor fragment and routes its back navigation. start passes the input image
 * path and the output folder as extras. onCreate copies them into the fragment's arguments and
 * adds the fragment only when the container holds none, so a recreated activity reuses the
 * restored one. Overlay panels sit on the fragment back stack: Back pops one, and when no overlay
 * is open it goes to the editor's handleBackPress. closeEditor ends the screen with a cancelled
 * result.
 */
package com.soltara.editimage.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import app.media.ImageEditorFragment;

/**
 * The photo editor screen: holds ImageEditorFragment and, above it, the overlay panels it opens.
 * It ends with result 412 (saved; extras image_output_path and image_output_title), 413 (saving
 * failed) or cancelled.
 */
public class EditImageActivity extends AppCompatActivity {
    /**
     * Used as the intent extra key and again as the fragment argument key.
     */
    public static final String KEY_INPUT_IMAGE_PATH = "com.soltara.editimage.KEY_INPUT_IMAGE_PATH";
    public static final String OUTPUT_FOLDER = "com.soltara.editimage.OUTPUT_FOLDER";
    /** Sub-panel state of the text options; 0 = no sub-panel open. */
    public static int textOptionState = 0;
    private ImageEditorFragment editorFragment;

    /** adsEnabled is not used: this screen shows no ads. */
    public static void start(Activity from, String imagePath, String outputFolder, boolean adsEnabled, int requestCode) {
        Intent intent = new Intent(from, EditImageActivity.class);
        intent.putExtra(KEY_INPUT_IMAGE_PATH, imagePath);
        intent.putExtra(OUTPUT_FOLDER, outputFolder);
        // The result comes back to from's onActivityResult with this requestCode.
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        // After a configuration change the fragment manager has already restored the fragment, so
        // this lookup finds it and no second copy is added.
        editorFragment = (ImageEditorFragment) getSupportFragmentManager().findFragmentById(R.id.editor_container);
        if (editorFragment == null) {
            Bundle args = new Bundle();
            args.putString(KEY_INPUT_IMAGE_PATH, getIntent().getStringExtra(KEY_INPUT_IMAGE_PATH));
            args.putString(OUTPUT_FOLDER, getIntent().getStringExtra(OUTPUT_FOLDER));
            editorFragment = new ImageEditorFragment();
            editorFragment.setArguments(args);
            // commit runs asynchronously, so later callbacks use the field rather than a lookup.
            getSupportFragmentManager().beginTransaction().add(R.id.editor_container, editorFragment).commit();
        }
        // Whenever the last overlay panel ends (apply, cancel or Back), the editor's tool bar comes back.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                editorFragment.onClose();
            }
        });
    }

    /** Called after an overlay panel is added. Nothing to hide here, as there is no ad banner. */
    public void onOverlayOpened() {
    }

    public void closeEditor() {
        // RESULT_CANCELED carries no data, so the caller gets no output path.
        setResult(RESULT_CANCELED);
        finish();
    }

    /** An open overlay is closed first; otherwise the editor closes one panel per press. */
    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // The pop is asynchronous; the back-stack listener runs once it completes and the
            // count has dropped.
            manager.popBackStack();
        } else {
            editorFragment.handleBackPress();
        }
    }
}
