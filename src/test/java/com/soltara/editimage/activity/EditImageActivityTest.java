/*
 * Drives the photo editor from the home screen. The test starts MainActivity, writes a gray photo
 * and opens it in the editor through PhotoEditorDriver, with MediaUtils' image folder as the
 * output. It adds text and saves, then hands the editor's result intent back to the home activity.
 * Finally it checks that the saved file is not empty, that SaveImageFragment is shown and that the
 * last photo in the database has the saved path.
 */
package com.soltara.editimage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.media.soltara.slideshow.ui.MainActivity;
import com.media.soltara.slideshow.ui.SaveImageFragment;
import com.media.soltara.slideshow.util.MediaUtils;
import com.slideshow.likee.videomaker.shortvideo.like.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.media.Photo;
import app.media.PhotoEditorDriver;
import app.media.SlideshowDatabase;

@RunWith(RobolectricTestRunner.class)
public class EditImageActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Resets the SlideshowDatabase singleton so the next test does not see this test's stored
        // photos.
        SlideshowDatabase.resetInstance();
    }

    @Test
    public void editedPhotoIsSavedStoredAndShownOnTheSavedPhotoScreen() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's tasks, delayed ones included, that fall due within 3 s of startup
        // before the editor is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        File photo = PhotoEditorDriver.writePhoto(tmp.getRoot(), 0xFF808080, 0xFF808080);
        PhotoEditorDriver editor = PhotoEditorDriver.open(home, photo, new File(MediaUtils.getImageFolderPath()));
        editor.addText("Hi");
        editor.save();

        Intent result = shadowOf(editor.activity).getResultIntent();
        // Robolectric does not pass results between activities on its own, so the editor's result
        // is delivered to the home activity by hand, with request code 412.
        shadowOf(home).receiveResult(editor.started.intent, 412, result);
        PhotoEditorDriver.idle();
        String path = result.getStringExtra("image_output_path");
        assertTrue(new File(path).length() > 0);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof SaveImageFragment);
        List<Photo> photos = SlideshowDatabase.getInstance(home).getAllPhotos();
        // The saved photo is expected to be the last entry of getAllPhotos.
        assertEquals(path, photos.get(photos.size() - 1).path);
    }
}
