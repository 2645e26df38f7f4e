/*
 * Shows a CustomToast for a string or a string resource, logging a warning and showing nothing
 * when the context is null or the text is empty.
 */
package com.torretor.common.util.ui;

import android.content.Context;
import android.text.TextUtils;

import com.torretor.common.util.log.LogUtils;

public class UIUtils {
	private static final String TAG = "UIUtils";

    public static void toast(Context context, int resId) {
        // The resource is turned into text first, then goes through the same checks as any string.
        toast(context, context.getString(resId));
    }

    public static void toast(Context context, String content) {
        if (context == null || TextUtils.isEmpty(content)) {
            LogUtils.w(TAG, "return for context " + context + " or content " + content);
            return;
        }

        new CustomToast(context).show(content, 5000);
    }
}
