package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable), whose native decoder is
 * built for Android only and does not load under Robolectric. The app only sets a
 * {@link GifDrawable} on it, which a plain ImageView does.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
