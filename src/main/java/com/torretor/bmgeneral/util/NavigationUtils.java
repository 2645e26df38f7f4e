package com.torretor.bmgeneral.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torretor.bmcore.model.room.ChatRoom;
import com.torretor.bmgeneral.EulaActivity;
import com.torretor.bmgeneral.LoginActivity;
import com.torretor.bmgeneral.PermissionActivity;
import com.torretor.bmgeneral.RegisterActivity;
import com.torretor.bmgeneral.WebSiteListActivity;
import com.torretor.bmgeneral.chat.ChattingActivity;
import com.torretor.bmgeneral.chat.TextSettingActivity;
import com.torretor.bmgeneral.room.ChatRoomActivity;
import com.torretor.bmgeneral.splash.SplashActivity;

/**
 * Starts the app's activities, one method per target screen.
 */
public final class NavigationUtils {

    public static final String EXTRA_CHAT_ROOM = "chatRoom";
    public static final String EXTRA_SITE_NAME = "siteName";
    public static final String EXTRA_DEDICATED_URL = "dedicatedUrl";

    private NavigationUtils() {
    }

    /**
     * Opens the chat screen for the entered room. An existing chat screen is reused (and whatever
     * lies above it, such as the room list, is closed), so switching rooms does not stack them.
     */
    public static void toChat(Activity activity, ChatRoom chatRoom) {
        Intent intent = new Intent(activity, ChattingActivity.class);
        intent.putExtra(EXTRA_CHAT_ROOM, chatRoom);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void toChatRoom(Activity activity) {
        activity.startActivity(new Intent(activity, ChatRoomActivity.class));
    }

    /**
     * Restarts from the splash screen in a new task, so every screen of the old session closes.
     * A finishing activity has already done so: ToolsFragment's logout calls this after
     * ChattingActivity's ILogoutEvent listener went to the splash and finished.
     */
    public static void toSplash(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public static void toLoginActivityWithBundle(Activity activity, String siteName, String dedicatedUrl) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(EXTRA_SITE_NAME, siteName);
        intent.putExtra(EXTRA_DEDICATED_URL, dedicatedUrl);
        activity.startActivity(intent);
    }

    public static void toWebSiteList(Activity activity) {
        activity.startActivity(new Intent(activity, WebSiteListActivity.class));
    }

    public static void toPermissionActivity(Activity activity) {
        activity.startActivity(new Intent(activity, PermissionActivity.class));
    }

    public static void toRegisterActivityWithSiteName(Activity activity, String siteName) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        intent.putExtra(EXTRA_SITE_NAME, siteName);
        activity.startActivity(intent);
    }

    public static void toTextSettingActivity(Context context) {
        context.startActivity(new Intent(context, TextSettingActivity.class));
    }

    public static void toEULAActivity(Activity activity) {
        activity.startActivity(new Intent(activity, EulaActivity.class));
    }
}
