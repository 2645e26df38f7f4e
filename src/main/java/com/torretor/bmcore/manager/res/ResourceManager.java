/*
 * Implements IResourceManager by passing each call to the stored Context, its Resources or
 * UIUtils; it handles no protocol messages.
 */
package com.torretor.bmcore.manager.res;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.torretor.bmcore.manager.BaseManager;
import com.torretor.bmcore.protocol.message.in.BMInMsg;
import com.torretor.common.util.ui.UIUtils;

public class ResourceManager extends BaseManager implements IResourceManager {
    private Context context;
    private Resources resources;

    public ResourceManager(Context context) {
        this.context = context;
        // Resources is fetched once here and reused by getColor.
        resources = context.getResources();
    }

    /**
     * @return  堆大小(bytes)
     */
    @Override
    public int getHeapSize() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = manager.getMemoryClass();
        // getMemoryClass is in megabytes, so it is scaled to bytes: a class of 256 gives 256 *
        // 1024 * 1024 = 268435456.
        return memoryClass * 1024 * 1024;
    }

    @Override
    protected void onReceive(int protoType, BMInMsg inMsg) {
    }

    @Override
    public String getString(int id) {
        return context.getString(id);
    }

    @Override
    public int getColor(int id) {
        return resources.getColor(id);
    }

    @Override
    public void toast(String tip) {
        // UIUtils shows the toast, using the stored context.
        UIUtils.toast(context, tip);
    }

    @Override
    public void toast(int id) {
        UIUtils.toast(context, id);
    }

    @Override
    public SharedPreferences getDefaultSharedPreferences() {
        // Returns the default preferences file for the stored context.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
