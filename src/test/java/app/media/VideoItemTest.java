/*
 * Checks the ordering that the static VideoItem.sortBy and sortOrder settings give to both
 * VideoItem and Photo lists, and the orderings of FolderItem's two comparators. The sort settings
 * are static state shared by every list and every test, so each test has them reset afterwards.
 */
package app.media;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import media.FolderItem;

import org.junit.After;
import org.junit.Test;

public class VideoItemTest {

    @After
    public void restoreDefaults() {
        // With both settings at 1, items order by the last constructor number, largest first.
        // Restoring that default keeps one test's changes from reaching the next.
        VideoItem.sortBy = 1;
        VideoItem.sortOrder = 1;
    }

    @Test
    public void videosAndPhotosSortByTheSharedTitleOrTimeSetting() {
        List<VideoItem> videos = new ArrayList<>(Arrays.asList(
                new VideoItem(1, "beta", "b", 0, "", 20), new VideoItem(2, "Alpha", "a", 0, "", 30),
                new VideoItem(3, "gamma", "g", 0, "", 10)));
        Collections.sort(videos);
        // The default orders by the last constructor number, descending: 30, 20, 10 gives ids 2,
        // 1, 3.
        assertEquals(Arrays.asList(2, 1, 3), Arrays.asList(videos.get(0).id, videos.get(1).id, videos.get(2).id));

        VideoItem.sortBy = 0;
        VideoItem.sortOrder = 0;
        Collections.sort(videos);
        assertEquals("Alpha", videos.get(0).title);
        assertEquals("gamma", videos.get(2).title);

        List<Photo> photos = new ArrayList<>(Arrays.asList(new Photo(1, "b", "b", 2), new Photo(2, "C", "c", 1),
                new Photo(3, "a", "a", 3)));
        VideoItem.sortOrder = 1;
        Collections.sort(photos);
        // Title order with sortOrder 1 is descending and ignores case, giving c, b, a. A
        // case-sensitive compare would give b, a, C, because capitals sort before lower case.
        assertEquals(Arrays.asList("C", "b", "a"), Arrays.asList(photos.get(0).title, photos.get(1).title, photos.get(2).title));
        VideoItem.sortBy = 1;
        VideoItem.sortOrder = 0;
        Collections.sort(photos);
        // Back to the number, now ascending: "C" carries 1, the lowest.
        assertEquals("C", photos.get(0).title);
    }

    @Test
    public void foldersSortByNameOrDate() {
        FolderItem camera = new FolderItem(1, "camera", "/c");
        camera.dateAdded = 5;
        FolderItem downloads = new FolderItem(2, "Downloads", "/d");
        downloads.dateAdded = 9;
        List<FolderItem> folders = new ArrayList<>(Arrays.asList(downloads, camera));
        // Names compare without case. camera therefore precedes Downloads, although 'D' comes
        // before 'c' in character order.
        Collections.sort(folders, new FolderItem.SortByName());
        assertEquals("camera", folders.get(0).name);
        // The expected orders fit a first argument choosing name (0) or dateAdded (1) and a second
        // argument reversing the order. The dates 5 and 9 put camera first ascending and Downloads
        // first descending.
        Collections.sort(folders, new FolderItem.FolderComparator(0, 1));
        assertEquals("Downloads", folders.get(0).name);
        Collections.sort(folders, new FolderItem.FolderComparator(1, 0));
        assertEquals("camera", folders.get(0).name);
        Collections.sort(folders, new FolderItem.FolderComparator(1, 1));
        assertEquals("Downloads", folders.get(0).name);
    }
}
