/*
 * Drives the app from launch through the splash, the site list, login and its two side screens,
 * then logs in with a saved warrant and opens the room list, Main Hall, each chat tab and four
 * more screens started from the chat. Every activity reached passes through opened(), which
 * asserts it exists, is not finishing and has inflated a content view. Each side screen is
 * finished right after that check and the host is stepped before the next one starts.
 */
package com.torretor.bmgeneral;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.torretor.AppFlow;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.user.IUserManager;
import com.torretor.bmgeneral.chat.ChatFragment;
import com.torretor.bmgeneral.chat.ChattingActivity;
import com.torretor.bmgeneral.chat.PmListFragment;
import com.torretor.bmgeneral.chat.SettingsFragment;
import com.torretor.bmgeneral.chat.TextSettingActivity;
import com.torretor.bmgeneral.chat.ToolsFragment;
import com.torretor.bmgeneral.picture.PictureActivity;
import com.torretor.bmgeneral.room.ChatRoomActivity;
import com.torretor.bmgeneral.room.ChatRoomMoveActivity;
import com.torretor.bmgeneral.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/**
 * Every activity of the manifest and every tab of the chat screen opens with its layout, in the
 * state the app reaches it in: onCreate / onCreateView look up and cast their views, so a missing or
 * mistyped view fails here. Screens after login are reached behind the licence check (AppFlow).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyScreenOpensWithItsLayout() throws Exception {
        Host host = AppFlow.start();
        // The splash is checked while it is current, before the flow is awaited onto the site
        // list, so its version text view must be present at that point.
        assertNotNull(opened(host.current(SplashActivity.class)).findViewById(R.id.tv_splash_verison));
        opened(AppFlow.await(host, WebSiteListActivity.class));
        LoginActivity login = opened(AppFlow.toLogin(host, 0));
        // Each side screen is started from the login activity and finished at once, and the host
        // steps once before the next start, so both are opened from the same login screen.
        for (Class<? extends Activity> side : new Class[] {RegisterActivity.class, PermissionActivity.class}) {
            opened(host.start(new Intent(login, side))).finish();
            host.step();
        }

        // The warrant is saved before login so this login is not stopped by the licence check that
        // StartTest shows refusing a first login.
        AppFlow.saveWarrant(AppFlow.warrant(0, "Screens"));
        AppFlow.login(host, login, "Screens", null);
        ChattingActivity chat = opened(AppFlow.enterRoom(host, opened(AppFlow.await(host, ChatRoomActivity.class)), "Main Hall"));
        // The tabs below need the current user; a RuntimeException from the user manager counts as
        // "not arrived yet", so the wait keeps polling instead of failing.
        assertTrue("my user arrived", host.runUntil(AppFlow.WAIT, () -> {
            try {
                return ManagerProxy.getManager(IUserManager.class).getMe() != null;
            } catch (RuntimeException e) {
                return false;
            }
        }));
        // tabs[i] and fragments[i] pair up: clicking tab i must put exactly that fragment class
        // into realtabcontent, resumed and with its view attached to a parent. The chat tab is
        // clicked last, so the side screens start from it.
        int[] tabs = {R.id.tab_pm, R.id.tab_tools, R.id.tab_settings, R.id.tab_chat};
        Class<?>[] fragments = {PmListFragment.class, ToolsFragment.class, SettingsFragment.class, ChatFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            AppFlow.click(host, chat.findViewById(tabs[i]));
            Fragment tab = chat.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            assertSame(fragments[i], tab.getClass());
            assertTrue(tab.isResumed() && tab.getView() != null && tab.getView().getParent() != null);
        }
        for (Class<? extends Activity> side : new Class[] {EulaActivity.class, TextSettingActivity.class,
                ChatRoomMoveActivity.class, PictureActivity.class}) {
            opened(host.start(new Intent(chat, side))).finish();
            host.step();
        }
    }

    /** The activity is open (not finishing) and shows its content view. */
    private static <T extends Activity> T opened(T activity) {
        assertNotNull(activity);
        assertTrue(activity.getClass().getSimpleName() + " open", !activity.isFinishing());
        // android.R.id.content is the frame that holds the layout set with setContentView; a child
        // at index 0 means a layout was inflated into it.
        assertNotNull(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        return activity;
    }
}
