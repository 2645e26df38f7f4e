package com.torretor.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.torretor.common.util.log.LogUtils;

import java.util.UUID;

/**
 * Device and package information: id, version, label and manifest meta-data.
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    private static final String DEVICE_PREFERENCE = "device_pref";
    private static final String KEY_UNIQUE_ID = "unique_id";

    /**
     * The ANDROID_ID, or a random id kept in preferences where the platform gives none.
     */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences pref = context.getApplicationContext()
                    .getSharedPreferences(DEVICE_PREFERENCE, Context.MODE_PRIVATE);
            id = pref.getString(KEY_UNIQUE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                pref.edit().putString(KEY_UNIQUE_ID, id).apply();
            }
        }
        return id;
    }

    public static String getFilesDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return context.getPackageManager().getApplicationLabel(info).toString();
    }

    /**
     * The value of a manifest application meta-data entry, or null when absent.
     */
    public static String getApplicationMetadata(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "Package not found: " + e);
            return null;
        }
    }

    /**
     * A dedicated app carries its site in the TORRETOR_DEDICATE_SITE meta-data.
     */
    public static boolean isDedicatedApp(Context context) {
        return getApplicationMetadata(context, "TORRETOR_DEDICATE_SITE") != null;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "Package not found: " + e);
            return null;
        }
    }
}
