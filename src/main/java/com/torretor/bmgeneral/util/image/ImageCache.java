package com.torretor.bmgeneral.util.image;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Bitmap cache shared by every {@link ImageFetcher}. The bitmaps live in Universal Image Loader's
 * memory cache, so this only offers a way to release them.
 */
public class ImageCache {

    private static final ImageCache INSTANCE = new ImageCache();

    private ImageCache() {
    }

    public static ImageCache getInstance() {
        return INSTANCE;
    }

    /**
     * Drops every cached bitmap from memory.
     */
    public void clean() {
        ImageLoader.getInstance().clearMemoryCache();
    }
}
