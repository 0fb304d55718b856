/*
 * Tests ScaledBitmapLoader.load on JPEGs made on the fly. The longer side is scaled to the
 * requested size with the aspect ratio kept, and an EXIF rotation swaps width and height. Loading
 * leaves no open handle on the file, and a missing file gives null. jpeg() compresses a blank
 * bitmap and splices the optional EXIF block in after the first two bytes.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScaledBitmapLoaderTest {

    /** A JPEG file; rotate90 puts an EXIF block with orientation "rotate 90" right after the start marker. */
    private static String jpeg(int width, int height, boolean rotate90) throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The pixels are blank because only the size and the header matter to these tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, image);
        byte[] bytes = image.toByteArray();
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The first two bytes are the start marker; the EXIF block must follow them directly,
            // and the rest of the image is written after it.
            out.write(bytes, 0, 2);
            if (rotate90) {
                out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                        'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1,
                        0, ExifInterface.ORIENTATION_ROTATE_90, 0, 0, 0, 0, 0, 0});
            }
            out.write(bytes, 2, bytes.length - 2);
        }
        return file.getPath();
    }

    @Test
    public void longerSideBecomesTheSizeAndExifRotationIsApplied() throws IOException {
        ScaledBitmapLoader loader = new ScaledBitmapLoader(RuntimeEnvironment.getApplication());

        // 400x200 scaled so the longer side is 100 gives 100x50. The rotated file decodes to the
        // same 100x50 and turns to 50x100. For 120x480 at 60 the factor is 1/8, giving 15x60.
        Bitmap landscape = loader.load(jpeg(400, 200, false), 100);
        assertEquals(100, landscape.getWidth());
        assertEquals(50, landscape.getHeight());

        Bitmap rotated = loader.load(jpeg(400, 200, true), 100);
        assertEquals(50, rotated.getWidth());
        assertEquals(100, rotated.getHeight());

        Bitmap portrait = loader.load(jpeg(120, 480, false), 60);
        assertEquals(15, portrait.getWidth());
        assertEquals(60, portrait.getHeight());
    }

    @Test
    public void loadingLeavesNoHandleOnThePhotoOpen() throws IOException {
        ScaledBitmapLoader loader = new ScaledBitmapLoader(RuntimeEnvironment.getApplication());
        // The links in /proc/self/fd name the resolved file, so the path is made canonical before
        // comparing.
        String path = new File(jpeg(40, 20, false)).getCanonicalPath();
        // Five loads make a handle leaked on each load show up as a nonzero count.
        for (int i = 0; i < 5; i++) {
            loader.load(path, 20);
        }
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open += Files.readSymbolicLink(fd.toPath()).toString().equals(path) ? 1 : 0;
            } catch (IOException closedMeanwhile) {
            }
        }
        assertEquals(0, open);
    }

    @Test
    public void missingFileGivesNull() {
        assertNull(new ScaledBitmapLoader(RuntimeEnvironment.getApplication()).load("/no/such/photo.jpg", 100));
    }
}
