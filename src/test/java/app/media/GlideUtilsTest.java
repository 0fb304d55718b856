/*
 * Checks three Glide helpers on real bitmaps: a transcoder that compresses a bitmap into bytes, a
 * cache key built from a URL, a time and a version, and a rounded-corner transformation. Native
 * graphics mode makes compress, decode and getPixel work on actual pixel data.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideUtilsTest {

    private static Bitmap redBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /**
     * Feeds the key's disk-cache bytes into SHA-256 so two keys can be compared by what they
     * write.
     */
    private static byte[] digest(Key key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        key.updateDiskCacheKey(digest);
        return digest.digest();
    }

    @Test
    public void transcoderTurnsTheBitmapIntoImageBytesAndRecyclesIt() {
        Bitmap source = redBitmap(8, 6);
        // BitmapPoolAdapter keeps no bitmaps, so the transcoder's recycle of the source stays
        // visible afterwards.
        Resource<byte[]> bytes = new BitmapToBytesTranscoder(Bitmap.CompressFormat.PNG, 100)
                .transcode(BitmapResource.obtain(source, new BitmapPoolAdapter()), new Options());

        byte[] data = bytes.get();
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(8, decoded.getWidth());
        assertEquals(6, decoded.getHeight());
        // PNG at quality 100 is lossless, so the centre pixel (4, 3) must come back exactly red.
        assertEquals(Color.RED, decoded.getPixel(4, 3));
        assertTrue(source.isRecycled());
        // The resource reports its size as the length of the byte array.
        assertEquals(data.length, bytes.getSize());
    }

    @Test
    public void cacheKeyDependsOnUrlTimeAndVersion() throws Exception {
        CacheKey key = new CacheKey(null, 100L, 1);
        // A null URL must compare, hash and digest the same as an empty one.
        assertEquals(key, new CacheKey("", 100L, 1));
        assertEquals(key.hashCode(), new CacheKey("", 100L, 1).hashCode());
        // Changing the version or the URL breaks equality; the digest check below shows that the
        // time also reaches the disk key.
        assertNotEquals(key, new CacheKey("", 100L, 2));
        assertNotEquals(key, new CacheKey("a", 100L, 1));

        assertArrayEquals(digest(key), digest(new CacheKey("", 100L, 1)));
        assertFalse(java.util.Arrays.equals(digest(key), digest(new CacheKey("", 101L, 1))));
    }

    @Test
    public void roundedCornersClearTheCornersAndKeyOnTheRadius() throws Exception {
        RoundedCornersTransformation transformation = new RoundedCornersTransformation(8);
        Bitmap rounded = transformation.transform(new BitmapPoolAdapter(), redBitmap(32, 32), 32, 32);
        assertEquals(32, rounded.getWidth());
        // Radius 8 on a 32 x 32 red square: the corner pixel (0, 0) must be fully transparent
        // while the centre stays red.
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(Color.RED, rounded.getPixel(16, 16));

        // Equality, hash and digest depend on the radius alone, so two transformations with radius
        // 8 match and one with radius 9 does not.
        assertEquals(transformation, new RoundedCornersTransformation(8));
        assertEquals(transformation.hashCode(), new RoundedCornersTransformation(8).hashCode());
        assertNotEquals(transformation, new RoundedCornersTransformation(9));
        assertArrayEquals(digest(transformation), digest(new RoundedCornersTransformation(8)));
        assertFalse(java.util.Arrays.equals(digest(transformation), digest(new RoundedCornersTransformation(9))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void roundedCornersNeedAPositiveRadius() {
        new RoundedCornersTransformation(0);
    }
}
