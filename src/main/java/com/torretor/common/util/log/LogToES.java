package com.torretor.common.util.log;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Buffered log writer to external storage, called by {@link LogUtils} from its single worker
 * thread. When the current file grows past {@link #MAX_LOG_FILE_SIZE} it is renamed to
 * "&lt;name&gt;.&lt;timestamp&gt;.bak.txt", and the oldest backups beyond the MB limit are deleted.
 */
public class LogToES {

    private static final String TAG = "LogToES";

    private static final long MAX_LOG_FILE_SIZE = 1024 * 1024;
    private static final String BACKUP_SUFFIX = ".bak.txt";

    /** Gates the remote log upload in LogUtils. Never set, so the upload stays off. */
    public static boolean willSendToServer = false;

    private static final SimpleDateFormat LINE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat BACKUP_TIME = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);

    private static String sLogPath;
    private static int sBackupLimitInMB = 100;
    private static int sBuffSize = 32 * 1024;

    private static OutputStream sOut;
    private static File sCurrentFile;
    private static long sCurrentSize;

    /**
     * Sets the log dir, creating it. A different dir closes the current file.
     * @return false when the dir cannot be created
     */
    public static synchronized boolean setLogPath(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create log dir " + path);
            return false;
        }
        if (!path.equals(sLogPath)) {
            close();
        }
        sLogPath = path;
        return true;
    }

    public static synchronized String getLogPath() {
        return sLogPath;
    }

    /**
     * Fills the dir, the current file name and the newest backup name (null if none).
     * @return false before a log path is set
     */
    public static synchronized boolean getLogOutputPaths(LogUtils.LogOutputPaths outPaths, String fileName) {
        if (sLogPath == null || fileName == null) {
            return false;
        }
        outPaths.dir = sLogPath;
        outPaths.currentLogFile = fileName;
        List<File> backups = listBackups(new File(sLogPath), fileName);
        outPaths.latestBackupFile = backups.isEmpty() ? null : backups.get(backups.size() - 1).getName();
        return true;
    }

    public static synchronized void setBackupLogLimitInMB(int limitInMB) {
        sBackupLimitInMB = limitInMB;
    }

    public static synchronized void setBuffSize(int buffSize) {
        if (buffSize > 0) {
            sBuffSize = buffSize;
        }
    }

    public static synchronized void flush() {
        if (sOut != null) {
            try {
                sOut.flush();
            } catch (IOException e) {
                Log.e(TAG, "flush failed: " + e);
            }
        }
    }

    public static synchronized void close() {
        if (sOut != null) {
            try {
                sOut.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e);
            }
        }
        sOut = null;
        sCurrentFile = null;
    }

    public static synchronized boolean isOpen() {
        return sOut != null;
    }

    /**
     * Appends one time-stamped line to dir/fileName, rotating the file when it is full.
     * @param flushNow flush the buffer after this line
     */
    public static synchronized void writeLogToFile(String dir, String fileName, String text,
            boolean flushNow, long timeMillis) {
        if (dir == null || fileName == null) {
            return;
        }
        File file = new File(dir, fileName);
        try {
            if (sOut == null || !file.equals(sCurrentFile)) {
                close();
                sOut = new BufferedOutputStream(new FileOutputStream(file, true), sBuffSize);
                sCurrentFile = file;
                sCurrentSize = file.length();
            }
            byte[] line = (LINE_TIME.format(new Date(timeMillis)) + " " + text + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            sOut.write(line);
            sCurrentSize += line.length;
            if (flushNow) {
                sOut.flush();
            }
            if (sCurrentSize > MAX_LOG_FILE_SIZE) {
                rotate(file);
            }
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + e);
        }
    }

    private static void rotate(File file) {
        close();
        String name = baseName(file.getName()) + "." + BACKUP_TIME.format(new Date()) + BACKUP_SUFFIX;
        if (!file.renameTo(new File(file.getParentFile(), name))) {
            Log.e(TAG, "Cannot rename " + file + " to " + name);
            return;
        }

        // Delete the oldest backups until the rest fit in the limit.
        List<File> backups = listBackups(file.getParentFile(), file.getName());
        long total = 0;
        for (File backup : backups) {
            total += backup.length();
        }
        long limit = (long) sBackupLimitInMB * 1024 * 1024;
        for (int i = 0; i < backups.size() && total > limit; i++) {
            total -= backups.get(i).length();
            backups.get(i).delete();
        }
    }

    /** Backups of fileName in dir, oldest first (the timestamp in the name sorts by time). */
    private static List<File> listBackups(File dir, String fileName) {
        final String prefix = baseName(fileName) + ".";
        List<File> backups = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(prefix) && f.getName().endsWith(BACKUP_SUFFIX)) {
                    backups.add(f);
                }
            }
        }
        Collections.sort(backups);
        return backups;
    }

    /** The file name without a ".txt" extension. */
    private static String baseName(String fileName) {
        return fileName.endsWith(".txt") ? fileName.substring(0, fileName.length() - 4) : fileName;
    }
}
