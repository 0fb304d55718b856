package com.media.soltara.slideshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.media.soltara.slideshow.util.MediaUtils;
import com.soltara.editimage.activity.EditImageActivity;

import java.io.File;
import java.util.List;

import app.media.Photo;
import app.media.SlideshowDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Issue 3: the photo the editor saves (request 1222, result 412) is stored and listed. */
@RunWith(RobolectricTestRunner.class)
public class PhotoResultTest {

    @After
    public void tearDown() {
        SlideshowDatabase.resetInstance();
    }

    @Test
    public void savedPhotoFromTheEditorIsStoredAndListed() throws Exception {
        MainActivity activity = MainActivityTest.startToHome();
        File saved = new File(MediaUtils.getImageFolderPath(), "edited.jpg");
        saved.getParentFile().mkdirs();
        saved.createNewFile();

        EditImageActivity.start(activity, saved.getPath(), MediaUtils.getImageFolderPath(), false,
                MainActivity.REQUEST_PHOTO_EDIT);
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1222, editor.requestCode);
        shadowOf(activity).receiveResult(editor.intent, 412, new Intent()
                .putExtra("image_output_path", saved.getPath()).putExtra("image_output_title", "edited"));
        MainActivityTest.idle(500);

        List<Photo> photos = SlideshowDatabase.getInstance(activity).getAllPhotos();
        assertEquals(1, photos.size());
        assertEquals(saved.getPath(), photos.get(0).path);
        assertEquals("edited", photos.get(0).title);
        assertTrue(photos.get(0).createdAt > 0);
        assertTrue(MainActivityTest.top(activity) instanceof SaveImageFragment);
    }
}
