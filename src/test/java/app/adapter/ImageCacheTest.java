package app.adapter;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;

/**
 * The contact photo cache is bounded by the bitmaps' size, an eighth of the heap.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void photosPastAnEighthOfTheHeapEvictTheOldest() {
        // Legacy graphics keeps no pixels, so these bitmaps only report their 400 MB size.
        ImageCache cache = ImageCache.getInstance();
        cache.put("1", Bitmap.createBitmap(10000, 10000, Bitmap.Config.ARGB_8888));
        // Each bitmap counts 10000 x 10000 x 4 bytes. Adding them until the total passes an eighth
        // of the heap evicts "1", the oldest.
        for (long held = 0; held <= Runtime.getRuntime().maxMemory() / 8; held += 400000000L)
            cache.put("2" + held, Bitmap.createBitmap(10000, 10000, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("1"));
    }
}
