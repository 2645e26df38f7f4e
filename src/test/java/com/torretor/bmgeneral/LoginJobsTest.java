/*
 * Robolectric tests that drive the app from its splash, site list and login screens to the room
 * list, using AppFlow and Host to launch, click, step the looper and wait on a condition, then
 * checking toasts, dialogs, started intents, shadowed web views and the LoginInfo singleton. Most
 * tests that expect a login to succeed save a matching warrant with AppFlow.saveWarrant before
 * logging in, while J8's first attempt runs without one and ends at Error #10004. The
 * outdated-version tests install a one-shot event listener just before the login whose warrant
 * request should trigger it. SecondClient instances join a room as other users to see what the
 * logged-in user sends.
 */
package com.torretor.bmgeneral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torretor.AppFlow;
import com.torretor.SecondClient;
import com.torretor.bmcore.config.DefaultConfig;
import com.torretor.bmcore.http.HttpsUtils;
import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.config.ConfigManager;
import com.torretor.bmcore.manager.config.IChatConfigEvent;
import com.torretor.bmcore.manager.config.IConfigManager;
import com.torretor.bmcore.model.LoginInfo;
import com.torretor.bmcore.model.site.Site;
import com.torretor.bmgeneral.chat.ChattingActivity;
import com.torretor.bmgeneral.room.ChatRoomActivity;
import com.torretor.bmgeneral.splash.SplashActivity;
import com.torretor.common.event.EventCenter;
import com.torretor.common.http.AsyncHttpRequest;
import com.torretor.common.http.AsyncHttpRequestHandler;
import com.torretor.common.util.ColorsUtils;
import com.torretor.common.util.crypt.DES3Utils;
import com.loopj.android.http.MySSLSocketFactory;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import stubs.Host;
import stubs.StandIns;
import stubs.chat.ChatCodec;

/**
 * Start-up, site list and login jobs (J1-J16) from the app's start, against the stand-ins; the paths
 * of StartTest (site list, licence refusal, saved-warrant login) are not repeated here.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Shared by both outdated-version tests: the upgrade dialog's positive button opens it, and
     * the start-up toast shows it after "Error #2: ".
     */
    private static final String UPGRADE_URL = "http://www.sample.example/app/upgrade.html";

    /** J1: with one permission refused, PermissionActivity shows its page. */
    @Test
    public void refusedPermissionShowsThePermissionPage() {
        // setup() runs create, start and resume, so by the time the shadow is read the splash has
        // already asked for its permissions.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission counts as
        // granted except the last slot, which is set to denied: exactly one refusal.
        int[] results = new int[request.requestedPermissions.length];
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Intent next;
        // Intents without a component are skipped until one names an activity class; if the queue
        // runs out first, next is null and the test fails on getComponent.
        do {
            next = shadowOf(splash).getNextStartedActivity();
        } while (next.getComponent() == null);
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        // The page is built from the very intent the splash started, so whatever it carries
        // reaches PermissionActivity.
        PermissionActivity page = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
        // Robolectric's WebView shadow records the URL passed to it instead of fetching it, so the
        // chosen page can be read back.
        assertEquals("http://www.chatvendor.example/chatapp/permission_en.html",
                shadowOf((WebView) page.findViewById(R.id.permission_doc)).getLastLoadedUrl());
    }

    /** J2: a site and login saved as the app saves them log in again at start. */
    @Test
    public void savedSiteAndLoginLogInAtStart() throws Exception {
        Host host = AppFlow.start();
        // A separate ConfigManager over the application context writes server, site, language and
        // login the way the app saves them, standing for an earlier session.
        ConfigManager saved = new ConfigManager(RuntimeEnvironment.getApplication());
        saved.setServer("www.sample.example");
        saved.setSite("demo");
        saved.setLanguage("English");
        // The warrant is built for uid 1003, the same uid as the saved login, so the uid checked
        // below comes from this saved login.
        saved.saveLoginInfo("1003", "pass1003", AppFlow.warrant(1003, "Member3"));
        ChatRoomActivity rooms = AppFlow.await(host, ChatRoomActivity.class);
        // The room list fills after the activity appears, so the test waits until "Main Hall" is
        // among all texts under the decor view.
        assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(rooms.getWindow().getDecorView()).contains("Main Hall")));
        assertEquals(1003, LoginInfo.getInstance().getUid());
    }

    /** J3: a view link with uid, Base64 pass, colour, server and site logs in. */
    @Test
    public void viewLinkLogsIn() throws Exception {
        // StandIns.start runs and the warrant is saved before the host launches the view intent,
        // so both are in place when the link's login begins.
        StandIns.start();
        AppFlow.saveWarrant(AppFlow.warrant(1002, "Member2"));
        Host host = new Host(false);
        // The eight bytes of the password encode to twelve Base64 characters ending in one '='
        // pad, which goes into the query as is.
        String pass = Base64.getEncoder().encodeToString("pass1002".getBytes(StandardCharsets.UTF_8));
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("torretor://login?uid=1002&pass=" + pass
                + "&color=CC0000&server=www.sample.example&site=demo")));
        AppFlow.await(host, ChatRoomActivity.class);
        assertEquals(1002, LoginInfo.getInstance().getUid());
        // The colour was given without '#', and ExtData2 keeps it exactly as the link sent it.
        assertEquals("CC0000", LoginInfo.getInstance().getExtData2());
    }

    /** J4: the TORRETOR_DEDICATE_SITE meta-data (8-byte key, DES URL) opens that site's login. */
    @Test
    public void dedicatedBuildOpensItsSiteLogin() throws Exception {
        // DES needs an 8-byte key, and these eight ASCII characters give exactly that.
        byte[] key = "Ded1cat3".getBytes(StandardCharsets.US_ASCII);
        // ECB with PKCS5 padding pads the 30-byte site address to 32 bytes, four 8-byte blocks.
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        byte[] url = des.doFinal("http://www.sample.example/demo".getBytes(StandardCharsets.US_ASCII));
        Application app = RuntimeEnvironment.getApplication();
        // The mutable package info lets the test change the meta-data the app later reads through
        // PackageManager.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // metaData is null when the manifest declares none, so a Bundle is put in place before
        // writing to it.
        info.metaData = info.metaData == null ? new Bundle() : info.metaData;
        // The value is the key's hex (16 characters) followed by the ciphertext's hex (64
        // characters); the key has to come first.
        info.metaData.putString("TORRETOR_DEDICATE_SITE", DES3Utils.byte2HexString(key) + DES3Utils.byte2HexString(url));
        // The meta-data is set before AppFlow.start, so the start path sees it.
        Host host = AppFlow.start();
        LoginActivity login = AppFlow.await(host, LoginActivity.class);
        assertEquals("TorreTor Demo", text(login.findViewById(R.id.tv_siteName)));
        // The back link to the site list is hidden for this start.
        assertEquals(View.GONE, login.findViewById(R.id.ll_login_back).getVisibility());
    }

    /** J5: choosing a listed site loads its default config into the login screen. */
    @Test
    public void chosenSiteOpensItsLogin() {
        Host host = AppFlow.start();
        // Index 1 of the site list is the Lounge site, as the name check below shows.
        LoginActivity login = AppFlow.toLogin(host, 1);
        assertEquals("TorreTor Lounge", text(login.findViewById(R.id.tv_siteName)));
        assertEquals("Copyright TorreTor Test", text(login.findViewById(R.id.login_copyright)));
        // This site's config hides both the nick colour box and the entry-server button.
        assertEquals(View.GONE, login.findViewById(R.id.show_color_box).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.btn_entry).getVisibility());
        // A config without ErrorNumber is a good one; two sites of one url are one site.
        assertEquals(0, new DefaultConfig().postConfig());
        // Only hash codes are compared: names and both flags differ, and the hashes still match.
        assertEquals(new Site("A", "u", true, false).hashCode(), new Site("B", "u", false, true).hashCode());
    }

    /** J6: a typed site URL is checked; a malformed one is refused, a good one opens its login. */
    @Test
    public void typedSiteUrlIsCheckedThenOpensItsLogin() {
        Host host = AppFlow.start();
        WebSiteListActivity sites = AppFlow.await(host, WebSiteListActivity.class);
        EditText input = sites.findViewById(R.id.edit_chat);
        // A host name with no path is refused at once; the toast is read without waiting, unlike
        // awaitToast.
        input.setText("www.sample.example");
        AppFlow.click(host, sites.findViewById(R.id.btn_confirm));
        assertEquals("Please input a valid site URL.", ShadowToast.getTextOfLatestToast());
        // The same form with a path after the host is accepted and opens that site's login.
        input.setText("testbed.sample.example/lounge");
        AppFlow.click(host, sites.findViewById(R.id.btn_confirm));
        assertEquals("TorreTor Lounge", text(AppFlow.await(host, LoginActivity.class).findViewById(R.id.tv_siteName)));
    }

    /** J5/J6 error path: an unknown site shows the server's error, and the site list stays usable. */
    @Test
    public void unknownSiteShowsTheServersError() {
        Host host = AppFlow.start();
        WebSiteListActivity sites = AppFlow.await(host, WebSiteListActivity.class);
        ((EditText) sites.findViewById(R.id.edit_chat)).setText("http://www.sample.example/nosuch");
        AppFlow.click(host, sites.findViewById(R.id.btn_confirm));
        // This error comes from the server's reply, so the test waits for the toast instead of
        // reading it at once.
        awaitToast(host, "Error #10021: Unknown site name: nosuch");
        // The progress dialog has closed and the site list is still the current activity.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing() && host.current() == sites);
    }

    /** J7: tapping the banner opens its link. */
    @Test
    public void bannerTapOpensItsLink() {
        Host host = AppFlow.start();
        WebSiteListActivity sites = AppFlow.await(host, WebSiteListActivity.class);
        // The banner's first child is the pager; its pages appear only after the banner loads,
        // hence the wait before tapping page 0.
        ViewGroup pager = (ViewGroup) ((ViewGroup) sites.findViewById(R.id.banner)).getChildAt(0);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> pager.getChildCount() > 0));
        AppFlow.click(host, pager.getChildAt(0));
        // The link leaves the app, so it is found as the last of the host's outside intents.
        Intent link = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.sample.example/app/welcome.html", link.getDataString());
    }

    /**
     * J8: a guest logs in with a nick and reaches the room list under that nick, also after a member
     * attempt on the same screen ended at the licence refusal (its uid must not carry over).
     */
    @Test
    public void guestLogsInWithANick() throws Exception {
        Host host = AppFlow.start();
        LoginActivity login = AppFlow.toLogin(host, 0);
        AppFlow.login(host, login, "1002", "pass1002");
        // No warrant is saved yet, so this member login ends at the credential error.
        awaitToast(host, "Error #10004: Fail to connect credential server.");
        // The guest warrant is saved only after the failed member attempt, so only the guest login
        // can use it.
        AppFlow.saveWarrant(AppFlow.warrant(0, "Guest8"));
        AppFlow.click(host, login.findViewById(R.id.btn_to_anonymous));
        // A guest login passes a null password.
        AppFlow.login(host, login, "Guest8", null);
        ChatRoomActivity rooms = AppFlow.await(host, ChatRoomActivity.class);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(rooms.getWindow().getDecorView()).contains("Main Hall")));
        assertEquals("Guest8", LoginInfo.getInstance().getNickName());
        // Uid 0 shows that the 1002 typed for the failed member attempt did not carry over.
        assertEquals(0, LoginInfo.getInstance().getUid());
    }

    /** J9: a UID outside the site's range is refused; a short UID gets iOPFrom added and logs in. */
    @Test
    public void memberUidIsCheckedAgainstTheSiteRange() throws Exception {
        Host host = AppFlow.start();
        AppFlow.saveWarrant(AppFlow.warrant(1003, "Member3"));
        LoginActivity login = AppFlow.toLogin(host, 0);
        AppFlow.login(host, login, "10000", "pass1003");
        // 10000 is outside the site's range, so the refusal toast shows at once and no spinner is
        // left.
        assertEquals("Wrong Uid", ShadowToast.getTextOfLatestToast());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // "3" becomes 1003 once iOPFrom is added, so this site's iOPFrom is 1000.
        AppFlow.login(host, login, "3", "pass1003");
        AppFlow.await(host, ChatRoomActivity.class);
        assertEquals(1003, LoginInfo.getInstance().getUid());
    }

    /** J8/J9 error paths on the login screen: each refusal is shown and the spinner goes away. */
    @Test
    public void loginScreenShowsRefusals() {
        Host host = AppFlow.start();
        LoginActivity login = AppFlow.toLogin(host, 0);
        // An empty nick is refused before any request, so the toast is read without waiting.
        AppFlow.login(host, login, "", null);
        assertEquals("Please input your nick name.", ShadowToast.getTextOfLatestToast());
        // Member2 is refused as a guest nick by the server (#1122), and the spinner must close.
        AppFlow.login(host, login, "Member2", null);
        awaitToast(host, "Error #1122: The nick name \"Member2\" cannot be used.");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        AppFlow.login(host, login, "1002", "wrong");
        awaitToast(host, "Error #1027: Wrong password.");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing() && host.current() == login);
    }

    /** J11: the warrant reply for an outdated version offers the upgrade, whose link opens. */
    @Test
    public void outdatedVersionOffersTheUpgrade() throws Exception {
        Host host = AppFlow.start();
        LoginActivity login = AppFlow.toLogin(host, 0);
        // Installed after reaching the login screen and before the login, so it answers this
        // login's warrant request.
        outdatedOnWarrantRequest();
        AppFlow.login(host, login, "Guest11", null);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade needed", shadowOf(dialog).getTitle().toString());
        AppFlow.click(host, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent upgrade = host.outsideIntents().get(host.outsideIntents().size() - 1);
        // Action and data are compared as one string, so a failure shows both at once.
        assertEquals(Intent.ACTION_VIEW + " " + UPGRADE_URL, upgrade.getAction() + " " + upgrade.getDataString());
    }

    /** J2/J11 at start: an outdated reply during auto-login ends the spinner on the site list. */
    @Test
    public void outdatedReplyAtStartGoesToTheSiteList() throws Exception {
        Host host = AppFlow.start();
        ConfigManager saved = new ConfigManager(RuntimeEnvironment.getApplication());
        saved.setServer("www.sample.example");
        saved.setSite("demo");
        // A guest login is saved with an empty password and an empty warrant.
        saved.saveLoginInfo("Guest2", "", "");
        // Installed before the site list is awaited, so the auto-login's warrant request gets the
        // outdated reply.
        outdatedOnWarrantRequest();
        AppFlow.await(host, WebSiteListActivity.class);
        // showedToast checks every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast("Error #2: " + UPGRADE_URL));
    }

    /** J12: the guest nick colour picked on the login screen reaches other users (ExtData2). */
    @Test
    public void guestNickColourReachesOtherUsers() throws Exception {
        Host host = AppFlow.start();
        AppFlow.saveWarrant(AppFlow.warrant(0, "Guest12"));
        LoginActivity login = AppFlow.toLogin(host, 0);
        AppFlow.click(host, login.findViewById(R.id.show_color_box));
        // The colour box opens a popup window; its pager's page 0 is built straight from the
        // adapter to reach the grid.
        ViewPager pages = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.viewpager_text_setting);
        GridView grid = ((View) pages.getAdapter().instantiateItem(pages, 0)).findViewById(R.id.colors_grid);
        AppFlow.click(host, grid.getAdapter().getView(5, null, grid).findViewById(R.id.img_color_item));
        // The sixth provided colour, without its leading '#', is what the arrival frame should
        // carry.
        String colour = ColorsUtils.getProvidedColors().get(5).substring(1);
        // The watcher joins room 101 before the login, so it is there to receive Guest12's
        // arrival, and try-with-resources closes it afterwards.
        try (SecondClient other = new SecondClient(0, "Watcher12", null, 101)) {
            AppFlow.login(host, login, "Guest12", null);
            AppFlow.enterRoom(host, AppFlow.await(host, ChatRoomActivity.class), "Main Hall");
            // The predicate reads the fields ahead of the nick (int, byte, byte, int, int) in
            // order, so when it returns true for Guest12 the frame is positioned at the nick
            // colour, which the next s() reads.
            ChatCodec.Frame arrival = other.await(111, f -> {
                f.i();
                f.b();
                f.b();
                f.i();
                f.i();
                return f.s().equals("Guest12");
            });
            assertEquals(colour, arrival.s());
        }
        // An empty colour string gives opaque white, all four bytes 0xFF.
        assertEquals(0xFFFFFFFF, ColorsUtils.getColor(""));
    }

    /** A cancelled request is free to start again; a post sends the body set on it; a set SSL factory serves downloads. */
    @Test
    public void requestsStartAgainAfterCancelAndSendWhatIsSetOnThem() throws Exception {
        StandIns.start();
        Host host = new Host(false);
        Application app = RuntimeEnvironment.getApplication();
        AsyncHttpRequestHandler none = new AsyncHttpRequestHandler() {
            public void onSuccess(AsyncHttpRequest request) {
            }

            public void onFailure(AsyncHttpRequest request, Throwable e) {
            }
        };
        // Port 0 binds a free port; nothing is ever read from the socket, so the GET stays pending
        // until cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            AsyncHttpRequest unanswered = new AsyncHttpRequest("http://127.0.0.1:" + silent.getLocalPort() + "/", none);
            unanswered.get(app);
            unanswered.cancel(app);
            // After cancel, isLoading has to turn false, so the request is free to start again.
            assertTrue(host.runUntil(AppFlow.WAIT, () -> !unanswered.isLoading()));
        }
        AsyncHttpRequest post = new AsyncHttpRequest("http://www.sample.example/public/credential.asp", none);
        post.setEntity(new StringEntity("Ugid=1002&Version=6.46"));
        post.post(app);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> post.getResponseData() != null));
        // A reply beginning "0,x," shows that the post reached the credential endpoint and was
        // answered.
        assertTrue(new String(post.getResponseData()).startsWith("0,x,"));

        AsyncHttpRequest file = new AsyncHttpRequest("https://www.sample.example/app/sitesindex.xml", none);
        file.setSSLSocketFactory(MySSLSocketFactory.getFixedSocketFactory());
        // setFilePath writes the download under the cache directory; status 200 confirms the fixed
        // SSL factory served it.
        file.setFilePath(app.getCacheDir() + "/sites.xml");
        file.get(app);
        assertTrue(host.runUntil(AppFlow.WAIT, () -> !file.isLoading()));
        assertEquals(200, file.getStatusCode());
    }

    /** J13: the language chosen on the login screen translates what the chat shows. */
    @Test
    public void chosenLanguageTranslatesTheChat() throws Exception {
        Host host = AppFlow.start();
        AppFlow.saveWarrant(AppFlow.warrant(0, "Guest13"));
        LoginActivity login = AppFlow.toLogin(host, 0);
        AppFlow.click(host, login.findViewById(R.id.tv_choose_language));
        pick(host, ShadowDialog.getLatestDialog(), "Arabic");
        // The login screen's language label shows the chosen language at once.
        assertEquals("Arabic", text(login.findViewById(R.id.tv_choose_language)));
        AppFlow.login(host, login, "Guest13", null);
        ChattingActivity chat = AppFlow.enterRoom(host, AppFlow.await(host, ChatRoomActivity.class), "Main Hall");
        // The visitor enters after the chat is open, so its entry notice arrives in the chosen
        // language.
        try (SecondClient other = new SecondClient(0, "Visitor13", null, 101)) {
            assertTrue(host.runUntil(AppFlow.WAIT, () -> Host.texts(chat.getWindow().getDecorView()).contains("Visitor13 دخل.")));
        }
    }

    /** J14: the entry server picked by its flag carries the login. */
    @Test
    public void chosenEntryServerCarriesTheLogin() throws Exception {
        Host host = AppFlow.start();
        AppFlow.saveWarrant(AppFlow.warrant(0, "Guest14"));
        LoginActivity login = AppFlow.toLogin(host, 0);
        AppFlow.click(host, login.findViewById(R.id.btn_entry));
        pick(host, ShadowDialog.getLatestDialog(), "Saudi Arabia");
        AppFlow.login(host, login, "Guest14", null);
        AppFlow.await(host, ChatRoomActivity.class);
        // The Saudi Arabia entry server is testbed.sample.example, and the config manager keeps it
        // after login.
        assertEquals("testbed.sample.example", ManagerProxy.getManager(IConfigManager.class).getBmServerName());
    }

    /** J15: the register link opens the site's register page. */
    @Test
    public void registerOpensTheSitesRegisterPage() {
        Host host = AppFlow.start();
        AppFlow.click(host, AppFlow.toLogin(host, 0).findViewById(R.id.tv_register_member));
        RegisterActivity register = AppFlow.await(host, RegisterActivity.class);
        // The register page is built from the chosen site's address.
        assertEquals("https://www.sample.example/demo/register.asp",
                shadowOf((WebView) register.findViewById(R.id.register_doc)).getLastLoadedUrl());
    }

    /**
     * J16: back from the login screen lists the chosen site first, as a favourite; the other site's
     * login screen then shows that site's config alone (Lounge has no entry servers).
     */
    @Test
    public void backToTheSiteListShowsTheFavourite() {
        Host host = AppFlow.start();
        LoginActivity demo = AppFlow.toLogin(host, 0);
        // Demo offers entry servers, so its button is visible; Lounge's is hidden below.
        assertEquals(View.VISIBLE, demo.findViewById(R.id.btn_entry).getVisibility());
        AppFlow.click(host, demo.findViewById(R.id.ll_login_back));
        ListView list = AppFlow.await(host, WebSiteListActivity.class).findViewById(R.id.lv_web_site);
        // The list refills asynchronously, so the test waits for both sites before reading rows.
        assertTrue(host.runUntil(AppFlow.WAIT, () -> list.getAdapter().getCount() == 2));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("TorreTor Demo", text(first.findViewById(R.id.tv_server_name)));
        // The icon's creation resource identifies the favourite mark on the first row.
        assertEquals(R.drawable.ic_collected,
                shadowOf(((ImageView) first.findViewById(R.id.iv_state_icon)).getDrawable()).getCreatedFromResId());

        // With Demo moved to the top, Lounge is at index 1.
        LoginActivity lounge = AppFlow.toLogin(host, 1);
        assertEquals("TorreTor Lounge", text(lounge.findViewById(R.id.tv_siteName)));
        assertEquals(View.GONE, lounge.findViewById(R.id.btn_entry).getVisibility());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void awaitToast(Host host, String text) {
        // The expected text is the assertion message, so a timeout shows which toast never came.
        assertTrue(text, host.runUntil(AppFlow.WAIT, () -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Taps the row showing label in a single-select dialog (dialog_singleselect). */
    private static void pick(Host host, Dialog dialog, String label) {
        ListView items = dialog.findViewById(R.id.list_items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each row is built fresh (null convertView) just to read its label.
            View row = items.getAdapter().getView(i, null, items);
            if (label.equals(text(row.findViewById(R.id.tv_itemname)))) {
                // Position and id are both i; host.step lets the click's effects run before
                // returning.
                items.performItemClick(row, i, i);
                host.step();
                return;
            }
        }
        // Reached only when no row's label matches.
        throw new AssertionError(label + " not offered");
    }

    /**
     * When the app next asks for a warrant, delivers the credential stand-in's reply for an outdated
     * version as LoginManager delivers a code-2 reply (IChatConfigEvent 18), ahead of the real reply.
     * LoginManager itself reads a reply only after the licence check passes, which it never does here.
     */
    private static void outdatedOnWarrantRequest() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https://www.sample.example/public/credential.asp").openConnection();
        // The app's own SSL factory and hostname verifier are used, so this handshake goes as the
        // app's own requests do.
        connection.setSSLSocketFactory(HttpsUtils.getSslSocketFactory(RuntimeEnvironment.getApplication()).sSLSocketFactory);
        connection.setHostnameVerifier(HttpsUtils.getHostnameVerifier());
        // Output enabled makes this a POST carrying the form body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Version 6.00 asks the credential endpoint as an outdated client.
            out.write("Ugid=0&Nick=Old&Version=6.00".getBytes(StandardCharsets.UTF_8));
        }
        String[] reply;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            // The first reply line is split on commas: field 0 is the code (2 here), field 2 the
            // upgrade address, and field 1 is not used.
            reply = in.readLine().split(",");
        }
        // A fresh object as source lets removeSource detach this listener alone.
        Object source = new Object();
        // The proxy implements every IChatConfigEvent method; all except onLoadWarrantRequest do
        // nothing and return null.
        EventCenter.addListenerWithSource(source, (IChatConfigEvent) Proxy.newProxyInstance(IChatConfigEvent.class.getClassLoader(),
                new Class<?>[] {IChatConfigEvent.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onLoadWarrantRequest")) {
                        // The listener removes itself before notifying, so it fires once and later
                        // warrant requests go through untouched.
                        EventCenter.removeSource(source);
                        // The reply was fetched when the listener was installed, so no network
                        // call happens inside the event.
                        EventCenter.notifyEvent(IChatConfigEvent.class, IChatConfigEvent.ON_LOAD_WARRANT_OUTDATE,
                                Integer.parseInt(reply[0]), reply[2]);
                    }
                    return null;
                }));
    }
}
