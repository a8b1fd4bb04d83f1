package com.brivebex.stalkeremu;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import com.brivebex.stalkeremu.Config.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static com.brivebex.stalkeremu.AppDriver.text;
import static com.brivebex.stalkeremu.AppDriver.waitFor;
import static com.brivebex.stalkeremu.HomeServicesTest.assertInstaller;
import static com.brivebex.stalkeremu.HomeServicesTest.installApp;
import static com.brivebex.stalkeremu.HomeServicesTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Apps tile's screen, its installed apps and the "User Apps" catalogue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class AppsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots statically, so without clearing them the installer URI
        // would resolve against an earlier test's files dir.
        HomeServicesTest.forgetFileProviderRoots();
        AppDriver.portal();
        app = RuntimeEnvironment.getApplication();
        AppDriver.addActiveServer(app, AppDriver.portalUrl(), AppDriver.ACTIVE_MAC, "", "");
        // Granted up front, so a catalogue download starts without the permission request that the
        // update test walks through.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric knows no icon for a package until one is set; a device always has one
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.GRAY));
        // Settings and YouTube are installed only so the first test can show they are kept out of
        // the grid.
        installApp("com.example.notes", "Notes");
        installApp("com.android.settings", "Settings");
        installApp("com.google.android.youtube", "YouTube");
    }

    /**
     * Clicks the Apps tile and idles 200 ms so the grid has laid out its cells before they are
     * read.
     */
    private AppListActivity openApps() {
        HomeActivity home = AppDriver.startHome();
        home.findViewById(R.id.vodstudio_layout).performClick();
        AppListActivity apps = AppDriver.follow(home, AppListActivity.class);
        AppDriver.idle(200);
        return apps;
    }

    private static Fragment shown(AppListActivity apps) {
        return apps.getSupportFragmentManager().findFragmentById(R.id.apps_fragment_container);
    }

    /** The labels of the shown fragment's grid cells. */
    private static List<String> cells(AppListActivity apps) {
        GridView grid = shown(apps).getView().findViewById(R.id.apps_grid_id);
        List<String> names = new ArrayList<String>();
        // Only laid-out children are read, so cells scrolled out of view are missing from the
        // list.
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        return names;
    }

    private static void tap(AppListActivity apps, String name) {
        GridView grid = shown(apps).getView().findViewById(R.id.apps_grid_id);
        // The index is among laid-out cells, so the name must be on screen.
        int at = cells(apps).indexOf(name);
        assertTrue(name, at >= 0);
        AppDriver.clickItem(grid, at);
        AppDriver.idle(100);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is always reported available; only the connected flag follows the argument.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    @Test
    public void installedAppsLessTheHiddenOnesOpenOnClick() throws Exception {
        AppListActivity apps = openApps();
        assertTrue(shown(apps) instanceof AppListFragment);
        assertEquals("SYSTEM APPS", text(apps, R.id.myapps1));
        List<String> names = cells(apps);
        // "User Apps" always comes first, ahead of the installed apps.
        assertEquals("User Apps", names.get(0));
        assertTrue(names.toString(), names.contains("Notes") && names.contains("StalkerEmu"));
        assertTrue(names.toString(), !names.contains("Settings") && !names.contains("YouTube"));
        tap(apps, "Notes");
        started(apps, "com.example.notes.Main");
    }

    @Test
    public void userAppsListsTheCatalogueWhenOnline() throws Exception {
        installApp("org.videolan.vlc", "VLC");
        final AppListActivity apps = openApps();
        // Offline, tapping User Apps only toasts and the installed list stays shown.
        setOnline(false);
        tap(apps, "User Apps");
        assertEquals("Please make sure that your device is connected with internet. Then try again. ",
                ShadowToast.getTextOfLatestToast());
        assertTrue(shown(apps) instanceof AppListFragment);
        setOnline(true);
        tap(apps, "User Apps");
        assertTrue(waitFor(() -> shown(apps) instanceof DownloadAppListFragment && cells(apps).size() == 3));
        assertEquals("USER APPS", text(apps, R.id.myapps1));
        assertEquals("[Kodi, VLC, VOD Studio]", cells(apps).toString());
        // VLC is installed, so it launches; Kodi is not, so its APK is downloaded and the
        // installer opened.
        tap(apps, "VLC");
        started(apps, "org.videolan.vlc.Main");
        tap(apps, "Kodi");
        assertInstaller(apps, "app.apk", "kodi.apk");
    }

    @Test
    public void leavingUserAppsBeforeTheCatalogueArrives() throws Exception {
        // A static URL, so it is restored in finally or later tests would fetch from a closed
        // port.
        String url = Constants.appListUrl;
        // Accepts the request but answers only when the test decides; the 20 s timeout makes
        // accept throw instead of hanging.
        ServerSocket slow = new ServerSocket(0);
        slow.setSoTimeout(20000);
        Constants.appListUrl = "http://localhost:" + slow.getLocalPort() + "/service/apps";
        try {
            final AppListActivity apps = openApps();
            tap(apps, "User Apps");
            Socket asked = slow.accept();
            // Reads the request headers up to the blank line that ends them before replying.
            BufferedReader request = new BufferedReader(new InputStreamReader(asked.getInputStream()));
            while (!request.readLine().isEmpty()) ;
            apps.onBackPressed();
            AppDriver.idle(100);
            assertTrue(shown(apps) instanceof AppListFragment);
            OutputStream reply = asked.getOutputStream(); // the catalogue comes after the user left
            // HTTP/1.0 without Content-Length: the body ends when the socket closes.
            reply.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
            // The late reply carries the real catalogue, fetched from the saved URL.
            InputStream catalogue = new URL(url).openStream();
            for (int b; (b = catalogue.read()) != -1; ) reply.write(b);
            asked.close();
            AppDriver.idle(1000);
            // The catalogue arriving after Back must not bring the catalogue fragment back.
            assertTrue(shown(apps) instanceof AppListFragment);
        } finally {
            Constants.appListUrl = url;
            slow.close();
        }
    }
}
