package com.brivebex.stalkeremu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brivebex.stalkeremu.Config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import static com.brivebex.stalkeremu.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen connects to the active portal, then its tiles, messages and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class HomeConnectTest {

    /** Starts home with one active server and follows its connection until the indicator is gone. */
    private static HomeActivity connectedHome(String mac, String user, String pass) {
        portal();
        addActiveServer(RuntimeEnvironment.getApplication(), portalUrl(), mac, user, pass);
        StalkerThread.setServer(null); // a fresh process: not connected, no series known
        HomeActivity home = startHome();
        shadowOf(home).clearNextStartedActivities(); // Robolectric keeps the followed loader search
        return home;
    }

    private static String title(Dialog dialog) {
        // The appcompat AlertDialog puts its title in this view, not in the platform's title id.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static boolean sawPortal(String action, String mac) {
        // The MAC must be the request's last parameter; a MAC earlier in the query does not match.
        for (String r : portal().requests())
            if (r.contains("action=" + action) && r.endsWith("mac=" + mac)) return true;
        return false;
    }

    private static String started(Activity from) {
        // Pops the intent, so each call sees only activities started since the previous one.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void back(Activity activity) {
        // Both down and up are sent, since the exit handling may act on either.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    @Test
    public void activeAccountConnectsOpensTilesAndConfirmsPortalMessage() {
        final HomeActivity home = connectedHome(ACTIVE_MAC, "", "");
        assertEquals(View.GONE, home.findViewById(R.id.connecting_indicator).getVisibility());
        assertNotNull(StalkerThread.getAuth());
        assertTrue(sawPortal("get_profile", ACTIVE_MAC));

        // the portal's message shows in the watchdog bar; its button confirms it
        assertTrue(waitFor(() -> home.findViewById(R.id.wd_layout).isShown()));
        assertEquals("Welcome! Channel 7 moves to the Entertainment list on Monday.", text(home, R.id.wd_msg));
        home.findViewById(R.id.wd_bt).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.wd_layout).getVisibility());
        // The confirmation carries the id of the event the portal sent with the message.
        assertTrue(waitFor(() -> sawPortal("confirm_event&event_active_id=501", ACTIVE_MAC)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the next watchdog poll
        // After the confirmation, the next poll reports status "0" and the bar stays hidden.
        assertTrue(waitFor(() -> "0".equals(Constants.deviceMessageStatus)));
        assertEquals(View.GONE, home.findViewById(R.id.wd_layout).getVisibility());

        // the portal has series; every tile opens its screen
        assertTrue(waitFor(() -> Constants.hasTvSeries));
        // Parallel arrays: tile i must open screens[i].
        int[] tiles = {R.id.tv_layout, R.id.movies_layout, R.id.series_layout, R.id.vodstudio_layout,
                R.id.servers_layout, R.id.set_llayout};
        Class<?>[] screens = {ChannelsNewActivity3.class, MoviesActivity.class, TvSeriesActivity.class,
                AppListActivity.class, SettingsActivity.class, SettingActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), started(home));
        }
    }

    private static int polls() {
        int n = 0;
        // Each get_events request is one watchdog poll.
        for (String r : portal().requests()) if (r.contains("action=get_events")) n++;
        return n;
    }

    @Test
    public void watchdogPollsOnceAMinuteUntilHomeIsDestroyed() {
        portal();
        Server server = addActiveServer(RuntimeEnvironment.getApplication(), portalUrl(), ACTIVE_MAC, "", "");
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        // Connecting twice, with the server picked again in between, must still give one poll a
        // minute, not two.
        connect(screen.get());
        screen.get().onConnecting(server); // the portal picked again in the servers screen
        connect(screen.get());
        // Lets the polls made while connecting land before the baseline is taken.
        idle(3000);
        final int start = polls();
        for (int minute = 1; minute <= 3; minute++) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(waitFor(() -> polls() >= start + 3));
        // Idles once more to catch a poll beyond the three expected.
        idle(1000);
        assertEquals(start + 3, polls());
        screen.pause().stop().destroy();
        // After destroy, three more minutes must add no poll.
        for (int minute = 1; minute <= 3; minute++) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idle(1000);
        assertEquals(start + 3, polls());
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void phoneLiveTvTileOpensTheChannels() {
        HomeActivity home = connectedHome(ACTIVE_MAC, "", "");
        // A normal-size portrait screen is not treated as a tablet.
        assertFalse(home.tabletSize);
        home.findViewById(R.id.tv_layout).performClick();
        assertEquals(ChannelsNewActivity3.class.getName(), started(home));
    }

    @Test
    public void loginNeededAndExpiredAccounts() {
        // a MAC the portal does not know, with the server's login: it logs in and connects
        connectedHome("00:1A:79:00:31:01", LOGIN, PASSWORD);
        assertTrue(sawPortal("do_auth", "00:1A:79:00:31:01"));
        // After the login, the protocol status is 0 and no dialog shows.
        assertEquals(0, Constants.stalkerProtocolStatus);
        assertNull(latestDialog());
        assertTrue(waitFor(() -> Constants.hasTvSeries));

        // without a login
        connectedHome("00:1A:79:00:31:02", "", "");
        // Without a login the same unknown MAC is refused with this dialog.
        assertTrue(waitFor(() -> latestDialog() != null && latestDialog().isShowing()));
        assertEquals("You account is not active", title(latestDialog()));
        latestDialog().dismiss();

        // expired: no series either, though the portal before had them
        HomeActivity home = connectedHome(EXPIRED_MAC, "", "");
        // Series came from the previous connection; an expired account must not keep them.
        assertTrue(waitFor(() -> latestDialog() != null && latestDialog().isShowing()));
        assertEquals("Account Expired", title(latestDialog()));
        home.findViewById(R.id.series_layout).performClick();
        assertEquals("Section Is Empty...", ShadowToast.getTextOfLatestToast());
        assertNull(started(home));
    }

    @Test
    public void unreachablePortalIsRetriedThenErrorOffersConnectAgain() throws Exception {
        // Binds a free port only to learn a number that nothing serves once closed.
        ServerSocket socket = new ServerSocket(0);
        String url = "http://localhost:" + socket.getLocalPort() + "/stalker_portal/c/";
        socket.close(); // nothing listens there now
        portal();
        addActiveServer(RuntimeEnvironment.getApplication(), url, ACTIVE_MAC, "", "");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // 4 attempts of 4 searches is 16 rounds; 40 is only a cap that stops the loop if the
        // dialog never comes.
        for (int i = 0; i < 40 && latestDialog() == null; i++) { // 4 attempts of 4 loader searches each
            assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null
                    || latestDialog() != null));
            ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
            if (next == null) break;
            // Robolectric does not run started activities, so the test builds each search screen
            // and hands its result back.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next.intent).setup().get();
            assertTrue(waitFor(web::isFinishing)); // the search fails; its result goes back as Android does
            shadowOf(home).receiveResult(next.intent, shadowOf(web).getResultCode(), null);
        }
        // "Please wait." shows while the attempts are retried.
        assertTrue(ShadowToast.showedToast("Please wait."));
        AlertDialog error = (AlertDialog) latestDialog();
        assertEquals("Error", title(error));
        assertNull(StalkerThread.getAuth());
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.series_layout).performClick();
        assertEquals("Section Is Empty...", ShadowToast.getTextOfLatestToast());

        assertEquals("Connect Again", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Connect Again starts the portal search over.
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null));
        assertEquals(WebViewActivity.class.getName(), started(home));
    }

    @Test
    public void withoutServerTilesAskForOneAndBackTwiceExits() {
        // No server chosen: the tiles only toast and start nothing.
        StalkerThread.setServer(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(1500);
        for (int tile : new int[]{R.id.tv_layout, R.id.movies_layout}) {
            ShadowToast.reset();
            home.findViewById(tile).performClick();
            assertEquals("Go To Servers Option And Add A Server....", ShadowToast.getTextOfLatestToast());
            assertNull(started(home));
        }

        // one Back warns; the warning lapses after 3 s; two Backs within 3 s exit
        back(home);
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // 3.2 s is past the 3 s window, so the next Back warns again instead of exiting.
        idle(3200);
        back(home);
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
    }
}
