package com.brivebex.stalkeremu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivebex.stalkeremu.Database.ServerDatabase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.PortalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in portal and service, as a user would: the
 * activities the app starts are launched here with the intents it gave, and their results are
 * handed back the way Android does.
 */
public class AppDriver {
    public static final String ACTIVE_MAC = "00:1A:79:00:00:01";
    public static final String EXPIRED_MAC = "00:1A:79:00:00:02";
    public static final String UNKNOWN_MAC = "00:1A:79:00:00:42";
    public static final String LOGIN = "demo", PASSWORD = "demo123";

    private static PortalServer portal;

    /** The stand-in, started once; the app's service URLs point at it. */
    public static synchronized PortalServer portal() {
        if (portal == null) {
            portal = PortalServer.start(0);
            System.setProperty("stalkeremu.service", "http://localhost:" + portal.port() + "/");
        }
        return portal;
    }

    public static String portalUrl() {
        return "http://localhost:" + portal().port() + "/stalker_portal/c/";
    }

    /** Stores a portal as the only active server, as the servers screen does. */
    public static Server addActiveServer(Context context, String url, String mac, String user, String pass) {
        ServerDatabase.createInstance(context);
        Server added = ServerDatabase.getInstance().addServer("Test portal", url, mac, user, pass);
        ServerDatabase.getInstance().setActiveServer(added);
        return ServerDatabase.getInstance().getServers().get(ServerDatabase.getInstance().getServers().size() - 1);
    }

    /** Runs the main looper, in steps of simulated and real time, until the condition holds or 20 s pass. */
    public static boolean waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (condition.call()) return true;
            } catch (Exception ignored) {
            }
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the app run for about the given simulated time. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Launches the activity that {@code from} started last, expecting the given class. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    /** As {@link #follow}, keeping the controller to pause or destroy the screen. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        final ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null) throw new AssertionError("nothing was started from " + from);
        if (!type.getName().equals(next.intent.getComponent().getClassName()))
            throw new AssertionError("started " + next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, next.intent).setup();
    }

    /** Clicks the shown item at the given position, as the remote's OK on it does. */
    public static void clickItem(AdapterView<?> list, int position) {
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        if (item == null) throw new AssertionError("item " + position + " is not shown");
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    /** Starts HomeActivity and waits until its connection to the active portal ends. */
    public static HomeActivity startHome() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        connect(home);
        return home;
    }

    /** Follows the portal connection that the home screen starts: the loader search, then the client. */
    public static void connect(final HomeActivity home) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(home).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult next = shadowOf(home).peekNextStartedActivityForResult();
        if (next == null || !next.intent.getComponent().getClassName().equals(WebViewActivity.class.getName()))
            return;
        final Intent intent = next.intent;
        final WebViewActivity web = follow(home, WebViewActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return web.isFinishing();
            }
        });
        shadowOf(home).receiveResult(intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.connecting_indicator).getVisibility() == View.GONE;
            }
        });
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
