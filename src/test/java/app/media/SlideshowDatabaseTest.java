/*
 * Runs Robolectric tests of SlideshowDatabase. They cover round trips for videos, photos and
 * drafts with their effects, music and stickers, and the dropping of rows whose file is gone. They
 * also cover the limit and order of recent videos, and upgrades from older schema versions. Each
 * test gets a fresh singleton from resetInstance and getInstance and closes it afterwards. Tests
 * that install FakeMediaStore read back the values it recorded to check the media-store entry.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.MediaStore;

import com.media.soltara.slideshow.ui.FakeMediaStore;
import com.media.soltara.slideshow.util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideshowDatabaseTest {
    private Application app;
    private SlideshowDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The reset runs before getInstance so a test never reuses the instance an earlier test
        // closed.
        SlideshowDatabase.resetInstance();
        db = SlideshowDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        db.close();
        // The reset follows close so the next getInstance opens a new instance instead of
        // returning the closed one.
        SlideshowDatabase.resetInstance();
    }

    private static File file(String dir, String name) throws IOException {
        // Files live under external storage because list queries keep only rows whose file exists.
        // createNewFile leaves an existing file as it is.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private VideoItem insertVideo(String title) throws IOException {
        // The id 0 is replaced on the next line by the row id the insert returns, which later
        // lookups use.
        VideoItem video = new VideoItem(0, title, file("Slideshow", title + ".mp4").getPath(), 5000, "720x1280",
                System.currentTimeMillis());
        video.id = (int) db.insertVideo(app, video);
        return video;
    }

    /** The media store keeps its dates in seconds. */
    private static void assertDateAddedInSeconds() {
        long dateAdded = FakeMediaStore.INSERTED.get(FakeMediaStore.INSERTED.size() - 1).getAsLong(MediaStore.MediaColumns.DATE_ADDED);
        // A date stored in milliseconds would be about a thousand times the current time in
        // seconds and fail this bound.
        assertTrue(dateAdded <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void videoRecordRoundTrip() throws IOException {
        // The fake must be installed before the insert so the media-store entry is recorded in
        // INSERTED.
        FakeMediaStore.install();
        VideoItem video = insertVideo("trip");
        assertTrue(video.id > 0);
        assertDateAddedInSeconds();

        VideoItem read = db.getVideo(video.id);
        assertEquals("trip", read.title);
        assertEquals(video.path, read.path);
        assertEquals(5000, read.duration);
        assertEquals("720x1280", read.resolution);
        assertEquals(video.createdAt, read.createdAt);
        assertEquals(1, db.getAllVideos().size());
        assertEquals(video.id, db.getRecentVideos(5).get(0).id);

        String oldPath = video.path;
        video.title = "renamed";
        video.path = file("Slideshow", "renamed.mp4").getPath();
        // The old path is passed alongside the changed record, and the update reports exactly one
        // changed row.
        assertEquals(1, db.updateVideo(app, video, oldPath));
        assertEquals("renamed", db.getAllVideos().get(0).title);
        assertEquals(video.path, db.getVideo(video.id).path);

        assertEquals(1, db.deleteVideo(app, video));
        assertTrue(db.getAllVideos().isEmpty());
        assertNull(db.getVideo(video.id));
    }

    @Test
    public void photoRecordRoundTrip() throws IOException {
        FakeMediaStore.install();
        Photo photo = new Photo(0, "edited", file("Slideshow/Photo", "edited.jpg").getPath(), 1234L);
        photo.id = (int) db.insertPhoto(app, photo);
        assertTrue(photo.id > 0);
        assertDateAddedInSeconds();

        List<Photo> photos = db.getAllPhotos();
        assertEquals(1, photos.size());
        assertEquals("edited", photos.get(0).title);
        assertEquals(photo.path, photos.get(0).path);
        assertEquals(1234L, photos.get(0).createdAt);

        photo.title = "renamed";
        // The old path here equals the current one because only the title changes.
        assertEquals(1, db.updatePhoto(app, photo, photo.path));
        assertEquals("renamed", db.getAllPhotos().get(0).title);

        assertEquals(1, db.deletePhoto(app, photo));
        assertTrue(db.getAllPhotos().isEmpty());
    }

    @Test
    public void draftWithEffectsMusicAndStickersIsSavedReadExportedAndDeleted() throws IOException {
        Draft draft = new Draft(0, 1, 9000, 2, "bg.png", 10, "preview.png", 5000L, false, "blend.mp4", 3);
        int id = (int) db.insertDraft(draft);
        // One slide image sits in the app cache folder and one under Pictures. Deleting the draft
        // must remove only the cached one.
        File cacheImage = new File(MediaUtils.getCacheFolderPath(), "slide0.jpg");
        cacheImage.getParentFile().mkdirs();
        cacheImage.createNewFile();
        File ownImage = file("Pictures", "slide1.jpg");
        db.insertEffect(new Effect(0, id, 4, cacheImage.getPath(), 3000, 1));
        db.insertEffect(new Effect(0, id, 5, ownImage.getPath(), 6000, 0));
        // A start of 1000 and an end of 8000 give the duration of 7000 read back below.
        db.insertMusic(new Music(0, "song", file("Music", "song.mp3").getPath(), 1000, 8000, id));
        db.insertSticker(new ClipInfo(id, "sticker/1/2.webp", "1,0,0,0,1,0,0,0,1", 0, 2000, 0));
        // A type 1 sticker carries text colour and font, which must survive the round trip. It is
        // inserted second, so it is read back at index 1.
        ClipInfo text = new ClipInfo(id, "Hello", "2,0,0,0,2,0,0,0,1", 1000, 4000, 1);
        text.textColor = 0xFF00FF00;
        text.textFont = 2;
        db.insertSticker(text);

        Draft read = db.getDraft(id);
        assertEquals(1, read.videoRatio);
        assertEquals(9000, read.duration);
        assertEquals("preview.png", read.imagePreview);
        assertEquals("blend.mp4", read.videoBlendPath);
        assertEquals(3, read.frameAnimPosition);
        assertFalse(read.exported);
        assertEquals(1, db.getDrafts(false).size());

        List<Effect> effects = db.getEffectsForDraft(id);
        assertEquals(2, effects.size());
        // Effects come back in insert order, so index 0 is the cached slide with transition 4 and
        // 3000 ms.
        assertEquals(4, effects.get(0).transitionId);
        assertEquals(3000, effects.get(0).duration);
        Music music = db.getMusicForDraft(id).get(0);
        assertEquals("song", music.title);
        assertEquals(7000, music.duration);
        List<ClipInfo> stickers = db.getStickersForDraft(id);
        assertEquals(2, stickers.size());
        assertEquals("2,0,0,0,2,0,0,0,1", stickers.get(1).matrixToString());
        assertEquals(1, stickers.get(1).type);
        assertEquals(0xFF00FF00, stickers.get(1).textColor);
        assertEquals(2, stickers.get(1).textFont);
        assertEquals(4000, stickers.get(1).endTimeMs);

        // Marking the draft exported moves it from the unexported list to the exported one.
        assertEquals(1, db.markDraftExported(id));
        assertTrue(db.getDrafts(false).isEmpty());
        assertTrue(db.getDrafts(true).get(0).exported);

        assertEquals(1, db.deleteMusicForDraft(id));
        // Deleting the draft also removes its effects and stickers and the cached slide file,
        // while the image under Pictures stays.
        assertEquals(1, db.deleteDraft(id));
        assertNull(db.getDraft(id));
        assertTrue(db.getEffectsForDraft(id).isEmpty());
        assertTrue(db.getStickersForDraft(id).isEmpty());
        assertFalse(cacheImage.exists());
        assertTrue(ownImage.exists());
    }

    @Test
    public void rowsWhoseFileIsGoneAreDroppedFromTheLists() throws IOException {
        // No FakeMediaStore is installed here because this test checks only the file filtering.
        VideoItem kept = insertVideo("kept");
        VideoItem gone = insertVideo("gone");
        new File(gone.path).delete();
        assertEquals(1, db.getAllVideos().size());
        assertNull(db.getVideo(gone.id));
        assertEquals(kept.id, db.getVideo(kept.id).id);

        Photo photo = new Photo(0, "gone", file("Slideshow/Photo", "gone.jpg").getPath(), 1L);
        db.insertPhoto(app, photo);
        new File(photo.path).delete();
        assertTrue(db.getAllPhotos().isEmpty());

        int draftId = (int) db.insertDraft(new Draft());
        db.insertEffect(new Effect(0, draftId, 0, "/no/such/slide.jpg", 3000, 0));
        db.insertMusic(new Music(0, "gone", "/no/such/song.mp3", 0, 1000, draftId));
        assertTrue(db.getEffectsForDraft(draftId).isEmpty());
        assertTrue(db.getMusicForDraft(draftId).isEmpty());
        // The effect hidden from the list above is still a stored row, which is why this delete
        // reports one row.
        assertEquals(1, db.deleteEffectsForDraft(draftId));
    }

    @Test
    public void recentVideosAreTheNewestUpToTheLimit() throws IOException {
        VideoItem[] videos = new VideoItem[7];
        for (int i = 0; i < videos.length; i++) {
            // Inserted in order, so videos[6] is the newest and videos[0] the oldest.
            videos[i] = insertVideo("video" + i);
        }
        List<VideoItem> recent = db.getRecentVideos(5);
        assertEquals(5, recent.size());
        assertEquals(videos[6].id, recent.get(0).id);
        assertEquals(videos[2].id, recent.get(4).id);

        new File(videos[6].path).delete();
        new File(videos[4].path).delete();
        // Two of the five newest files are gone, so the first call returns only videos 5, 3 and 2.
        // An identical second call returns five, 5, 3, 2, 1 and 0. That requires the first call to
        // remove the rows of missing files so the limit can be filled from older rows.
        assertEquals(3, db.getRecentVideos(5).size());
        recent = db.getRecentVideos(5);
        assertEquals(5, recent.size());
        assertEquals(videos[5].id, recent.get(0).id);
        assertEquals(videos[0].id, recent.get(4).id);
    }

    @Test
    public void version4DatabaseGetsTheStickerColumnsOnUpgrade() {
        // The version 4 schema has stickers without the text columns. Opening it must add them, so
        // a text font of 3 survives an insert and read, and drafts still take an insert.
        reopenFrom(4, VIDEOS_V1,
                "CREATE TABLE drafts(id INTEGER PRIMARY KEY,video_ratio INTEGER,duration LONG,frame_position INTEGER,"
                        + "background TEXT,radius_blur INTEGER,image_preview TEXT,createdAt LONG)",
                "CREATE TABLE effects(id INTEGER PRIMARY KEY,draft_id INTEGER,transition_id INTEGER,image_path TEXT,"
                        + "duration LONG,filter INTEGER)",
                "CREATE TABLE musics(id INTEGER PRIMARY KEY,draft_id INTEGER,title TEXT,path TEXT,start_time LONG,end_time LONG)",
                "CREATE TABLE stickers(id INTEGER PRIMARY KEY,draft_id INTEGER,file_name TEXT,matrix TEXT,"
                        + "start_time LONG,end_time LONG)");
        ClipInfo text = new ClipInfo(7, "Hi", "m", 0, 1000, 1);
        text.textFont = 3;
        assertTrue(db.insertSticker(text) > 0);
        assertEquals(3, db.getStickersForDraft(7).get(0).textFont);
        assertTrue(db.insertDraft(new Draft()) > 0);
    }

    @Test
    public void version1DatabaseGetsEveryTableOnUpgrade() throws IOException {
        // The version 1 file holds only videos, so the upgrade must create the sticker and photo
        // tables that the calls below use.
        reopenFrom(1, VIDEOS_V1);
        assertTrue(db.insertSticker(new ClipInfo(7, "Hi", "m", 0, 1000, 1)) > 0);
        assertEquals(1, db.getStickersForDraft(7).size());
        assertTrue(db.insertPhoto(app, new Photo(0, "p", file("Slideshow/Photo", "p.jpg").getPath(), 1L)) > 0);
        assertEquals(1, db.getAllPhotos().size());
    }

    private static final String VIDEOS_V1 = "CREATE TABLE videos(id INTEGER PRIMARY KEY,title TEXT,path TEXT,"
            + "duration LONG,resolution TEXT,createdAt LONG)";

    /** Replaces the database file with one at an old version holding these tables, then opens it again. */
    private void reopenFrom(int version, String... createSql) {
        // The helper is closed and the singleton reset first, so the old file is no longer held
        // and getInstance builds a new helper.
        db.close();
        SlideshowDatabase.resetInstance();
        String path = db.getDatabaseName();
        new File(path).delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String sql : createSql) {
            old.execSQL(sql);
        }
        // The stored version is what the helper compares with its own on the next open, which
        // triggers the upgrade from this schema.
        old.setVersion(version);
        old.close();
        db = SlideshowDatabase.getInstance(app);
    }
}
