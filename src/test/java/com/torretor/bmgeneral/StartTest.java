/*
 * Three tests, each starting a fresh Host through AppFlow.start: the site list fills with two
 * entries including the demo site; a first login is refused with error 10004 and never opens the
 * room list; and toRoomList with member credentials reaches a room list that shows Main Hall.
 */
package com.torretor.bmgeneral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.torretor.AppFlow;
import com.torretor.bmgeneral.room.ChatRoomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/**
 * The app from its launcher: the site list, a first login that ends at the licence refusal, and a
 * login behind that check with a warrant the credential stand-in issued.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheSiteList() {
        Host host = AppFlow.start();
        WebSiteListActivity sites = AppFlow.await(host, WebSiteListActivity.class);
        ListView list = sites.findViewById(R.id.lv_web_site);
        // The adapter is polled for up to AppFlow.WAIT until it holds exactly two sites, so a
        // third entry would also fail here.
        assertTrue(host.runUntil(AppFlow.WAIT, () -> list.getAdapter().getCount() == 2));
        assertTrue(Host.texts(list).contains("TorreTor Demo"));
    }

    @Test
    public void firstLoginEndsAtTheLicenceRefusal() {
        Host host = AppFlow.start();
        LoginActivity login = AppFlow.toLogin(host, 0);
        AppFlow.login(host, login, "1002", "pass1002");
        assertTrue(host.runUntil(AppFlow.WAIT, () -> ShadowToast.getTextOfLatestToast() != null));
        // The toast text is compared exactly, so any change to the error wording fails this test.
        assertEquals("Error #10004: Fail to connect credential server.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, host.current(ChatRoomActivity.class));
    }

    @Test
    public void savedWarrantLogsInToTheRoomList() throws Exception {
        Host host = AppFlow.start();
        // The room names show after the activity opens, so the whole decor view is searched until
        // Main Hall appears.
        ChatRoomActivity rooms = AppFlow.toRoomList(host, 1002, "Member2", "pass1002");
        assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(rooms.getWindow().getDecorView()).contains("Main Hall")));
    }
}
