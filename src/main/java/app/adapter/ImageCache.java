package app.adapter;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Class for caching images
 */
class ImageCache {


    /**
     * One cache shared by every adapter. Keys are phone numbers and values are bitmaps.
     */
    private LruCache<Object, Object> cache;
    private static ImageCache instance;


    // Get max available memory
    private ImageCache(){
        // In kilobytes: for example, a 64 MiB heap gives 65536 here and 8192 as the cache limit.
        int max_memory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // 1/8th of the max memory
        final int cache_size = max_memory/8;

        cache = new LruCache<Object, Object>(cache_size) {
            @Override
            protected int sizeOf(Object key, Object value) {
                // Each bitmap counts by its size in kilobytes, like the limit.
                return ((Bitmap) value).getByteCount() / 1024;
            }
        };
    }

    public static ImageCache getInstance(){

        if(instance == null){
            instance = new ImageCache();
        }

        return instance;
    }


    public Object get(Object key){
        return cache.get(key);
    }


    /**
     * An existing entry is never replaced. The first bitmap stored for a key stays until evicted.
     */
    public void put(Object key, Object item){
        if(this.get(key) == null){
            cache.put(key, item);
        }
    }

}
