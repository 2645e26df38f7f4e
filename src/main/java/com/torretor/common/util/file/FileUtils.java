package com.torretor.common.util.file;

import android.content.Context;
import android.os.Environment;

import com.torretor.common.util.log.LogUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * App storage layout under external storage ("TorreTor/" with gif, voice, image, log and camera
 * dirs, created on demand), simple file I/O and clearing of the saved login.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /** Preference files that hold the saved login. */
    private static final String[] LOGIN_PREFERENCES = {"login_pref", "UserInfo"};

    private static String getDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "TorreTor/" + name);
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtils.w(TAG, "Cannot create dir " + dir);
        }
        return dir.getAbsolutePath() + "/";
    }

    /**
     * Path of an emotion gif; relPath may contain sub-dirs, which are created.
     */
    public static String getGifFilePath(String relPath) {
        File file = new File(getDir("gif"), relPath);
        file.getParentFile().mkdirs();
        return file.getAbsolutePath();
    }

    /** The voice dir, ending with "/". */
    public static String getVoiceFilePath() {
        return getDir("voice");
    }

    public static String getImageFilePath(String name) {
        return getDir("image") + name;
    }

    /** The log dir, ending with "/". */
    public static String getLogDir() {
        return getDir("log");
    }

    /** The camera capture dir, ending with "/". */
    public static String getCameraFilePath() {
        return getDir("camera");
    }

    /**
     * @return the whole file, or null when it cannot be read
     */
    public static byte[] File2byte(String path) {
        File file = new File(path);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return data;
        } catch (IOException e) {
            LogUtils.e(TAG, "Cannot read " + path + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Writes data to path, replacing the file and creating its dir.
     * @return true when written
     */
    public static boolean writeFile(String path, byte[] data) {
        if (data == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "Cannot write " + path + ": " + e);
            return false;
        } finally {
            close(out);
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /**
     * Clears the preference files that hold the saved login.
     */
    public static void cleanSharedPreference(Context context) {
        for (String name : LOGIN_PREFERENCES) {
            context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE)
                    .edit().clear().commit();
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
