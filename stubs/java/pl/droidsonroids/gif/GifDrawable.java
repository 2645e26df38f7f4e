package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable), whose native decoder is
 * built for Android only and does not load under Robolectric. It shows the GIF's first frame,
 * decoded with BitmapFactory, without animation; only the members the app uses are here.
 */
public class GifDrawable extends BitmapDrawable {

    /**
     * @throws IOException when the file is missing or cannot be decoded
     */
    public GifDrawable(String filePath) throws IOException {
        super((Resources) null, decode(filePath));
    }

    private static Bitmap decode(String filePath) throws IOException {
        if (!new File(filePath).isFile()) {
            throw new FileNotFoundException(filePath);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + filePath);
        }
        return bitmap;
    }
}
