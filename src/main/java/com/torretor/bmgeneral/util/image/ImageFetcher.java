package com.torretor.bmgeneral.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Loads local image files into ImageViews off the main thread. The work is handed to Universal
 * Image Loader (initialised in SplashActivity), whose memory cache {@link ImageCache} clears.
 */
public class ImageFetcher {

    /** Decode size in pixels for both sides; 0 lets the loader use the view's size. */
    private final int thumbSize;
    private DisplayImageOptions options;

    public interface OnImageLoadedListener {
        void onImageLoaded(boolean success);
    }

    public ImageFetcher(Context context) {
        this(context, 0);
    }

    public ImageFetcher(Context context, int thumbSize) {
        this.thumbSize = thumbSize;
        setLoadingImage(0);
    }

    /**
     * @param resId drawable shown while loading and on failure; 0 for none
     */
    public void setLoadingImage(int resId) {
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(resId)
                .showImageOnFail(resId)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Pauses loading while a list is flung and resumes it afterwards.
     */
    public void setPauseWork(boolean pauseWork) {
        if (pauseWork) {
            ImageLoader.getInstance().pause();
        } else {
            ImageLoader.getInstance().resume();
        }
    }

    /**
     * @param data     absolute path of a local image file
     * @param listener told whether the image was shown; may be null
     */
    public void loadImage(Object data, ImageView imageView, final OnImageLoadedListener listener) {
        ImageSize targetSize = thumbSize > 0 ? new ImageSize(thumbSize, thumbSize) : null;
        SimpleImageLoadingListener loadingListener = null;
        if (listener != null) {
            loadingListener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    listener.onImageLoaded(true);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    listener.onImageLoaded(false);
                }
            };
        }
        ImageLoader.getInstance().displayImage("file://" + data, new ImageViewAware(imageView),
                options, targetSize, loadingListener, null);
    }
}
