package com.brivebex.stalkeremu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import stubs.PortalServer;

import static com.brivebex.stalkeremu.AppDriver.latestDialog;
import static com.brivebex.stalkeremu.AppDriver.startHome;
import static com.brivebex.stalkeremu.AppDriver.text;
import static com.brivebex.stalkeremu.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the home screen gets from the app's web service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class HomeServicesTest {
    private PortalServer portal;
    private Application app;

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
        portal = AppDriver.portal();
        app = RuntimeEnvironment.getApplication();
        AppDriver.addActiveServer(app, AppDriver.portalUrl(), AppDriver.ACTIVE_MAC, "", "");
    }

    @After
    public void tearDown() {
        // The latest version lives on the shared portal, so it is reset or later tests would get
        // an update offer.
        portal.setLatestVersion("1.0");
    }

    @Test
    public void homeShowsMacNoticeWeatherAndPostsUsage() throws Exception {
        final HomeActivity home = startHome();
        // Weather and notice arrive separately and asynchronously; both are awaited.
        assertTrue(waitFor(() -> !text(home, R.id.city).isEmpty() && !text(home, R.id.scrollText).isEmpty()));
        String mac = text(home, R.id.fmacid);
        // Six uppercase hex pairs separated by colons.
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals("Welcome to StalkerEmu. New movies are added every week.", text(home, R.id.scrollText));
        assertEquals("Lisbon", text(home, R.id.city));
        assertEquals("21°C", text(home, R.id.cur_temp));
        assertNotNull(((ImageView) home.findViewById(R.id.weather_icon)).getDrawable());
        assertTrue(home.findViewById(R.id.showtime).isShown() && !text(home, R.id.showdate).isEmpty());
        assertTrue(waitFor(() -> posted("/service/userinfo") != null));
        String body = posted("/service/userinfo");
        // The MAC is form-encoded in the body, so its colons appear as %3A.
        assertTrue(body, body.contains("macid=" + URLEncoder.encode(mac, "UTF-8")));
        // Only this prefix of the device info is checked.
        assertTrue(body, body.contains("deviceinfo=1.0_35_splayer_"));
    }

    @Test
    public void updateFoundAtStartIsDownloadedAndInstalled() throws Exception {
        portal.setLatestVersion("2.0");
        final HomeActivity home = startHome();
        updateOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // the first time, the storage permission is asked; granted, the download starts
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the test delivers the grant itself.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertInstaller(home, "app.apk", "stalkeremu-update.apk");
    }

    @Test
    public void youtubeTileDownloadsYoutubeUnlessInstalled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = startHome();
        home.findViewById(R.id.youtube_layout).performClick();
        // YouTube is not installed yet, so the tile downloads it; once installed, the tile
        // launches it.
        assertInstaller(home, "app.apk", "youtube.apk");
        installApp("com.google.android.youtube", "YouTube");
        home.findViewById(R.id.youtube_layout).performClick();
        assertEquals("com.google.android.youtube", started(home, "com.google.android.youtube.Main").getComponent().getPackageName());
    }

    /** The update offer, once it shows. */
    static AlertDialog updateOffer() {
        // Other dialogs are ignored; only a showing AlertDialog with the update text counts.
        assertTrue(waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing()
                && ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Update is available to download.")));
        return (AlertDialog) latestDialog();
    }

    /** FileProvider caches its roots statically; Robolectric gives each test a new files dir. */
    static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Reads the private static cache of the support FileProvider, so this breaks if the
        // library renames that field.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Installs a launcher app as the package manager would list it, with an icon. */
    static void installApp(String pkg, String label) {
        // A MAIN/LAUNCHER filter on pkg + ".Main" makes launcher queries list the app and
        // launching it start that class.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(pkg, new ColorDrawable(Color.GRAY));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /** Waits for the app to start an activity with the given action (or component class name). */
    static Intent started(final Activity from, final String what) {
        // A one-element array, because the lambda cannot assign a local.
        final Intent[] found = new Intent[1];
        assertTrue(what, waitFor(() -> {
            // Drains every started intent, keeping the last match; intents that do not match are
            // consumed too.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()))
                    found[0] = i;
            return found[0] != null;
        }));
        return found[0];
    }

    /** Waits for the installer intent on the app's own download/{file}, through the FileProvider, holding the served APK. */
    static void assertInstaller(final Activity from, String file, String served) throws Exception {
        Intent install = started(from, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Served through the app's provider from files/download, not from external storage.
        assertEquals("content://com.brivebex.stalkeremu.provider/download/" + file, install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(from.getFilesDir(), "download/" + file);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/" + file).exists());
        // Compares only the byte count of the served file with the saved APK, not its content.
        InputStream in = new URL(com.brivebex.stalkeremu.Config.Constants.serviceUrl + "files/" + served).openStream();
        int size = 0;
        while (in.read() != -1) size++;
        in.close();
        assertEquals(size, apk.length());
    }

    private String posted(String path) {
        // Requests are logged as "POST path ... body=..."; 6 is the length of " body=". Null when
        // no such POST was made.
        for (String r : portal.requests())
            if (r.startsWith("POST " + path + " ")) return r.substring(r.indexOf(" body=") + 6);
        return null;
    }
}
