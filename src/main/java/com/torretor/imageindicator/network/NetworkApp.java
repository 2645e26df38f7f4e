package com.torretor.imageindicator.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

/**
 * Holds the Volley image loader of the banner. The request queue is built on first use from a
 * HttpURLConnection stack with no disk cache, so it needs no Context; decoded bitmaps are kept
 * in a small memory LRU cache.
 */
public class NetworkApp {

    /** Memory cache limit in bytes. */
    private static final int CACHE_SIZE = 4 * 1024 * 1024;

    private static ImageLoader imageLoader;

    public static synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
            imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount();
                    }
                };

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
