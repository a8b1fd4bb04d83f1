package com.brivebex.stalkeremu;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brivebex.stalkeremu.Config.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.PortalServer;

import static com.brivebex.stalkeremu.AppDriver.latestDialog;
import static com.brivebex.stalkeremu.AppDriver.startHome;
import static com.brivebex.stalkeremu.AppDriver.text;
import static com.brivebex.stalkeremu.AppDriver.waitFor;
import static com.brivebex.stalkeremu.HomeServicesTest.assertInstaller;
import static com.brivebex.stalkeremu.HomeServicesTest.started;
import static com.brivebex.stalkeremu.HomeServicesTest.updateOffer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen, reached by the home screen's Settings tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class SettingsScreenTest {
    private PortalServer portal;
    private Application app;

    @Before
    public void setUp() throws Exception {
        HomeServicesTest.forgetFileProviderRoots();
        portal = AppDriver.portal();
        app = RuntimeEnvironment.getApplication();
        AppDriver.addActiveServer(app, AppDriver.portalUrl(), AppDriver.ACTIVE_MAC, "", "");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Resets the version and contact that two tests change, back to the data's values; the
        // contact text here must equal the one contactUsShowsTheDealersMessage expects.
        portal.setLatestVersion("1.0");
        portal.setContact("Your dealer: Brivebex Support, support line +351 210 000 000, Mon-Fri 9:00-18:00.");
    }

    private SettingActivity openSettings() {
        HomeActivity home = startHome();
        home.findViewById(R.id.set_llayout).performClick();
        SettingActivity settings = AppDriver.follow(home, SettingActivity.class);
        AppDriver.idle(200);
        return settings;
    }

    /** Clicks the grid cell at the given position, as the remote's OK on it does. */
    private static void tap(SettingActivity settings, int position) {
        GridView grid = settings.findViewById(R.id.setting_list);
        AppDriver.clickItem(grid, position);
        AppDriver.idle(100);
    }

    private static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Grid positions as these tests use them: 0 Wifi, 1 display, 2 check updates, 3 contact, 4
     * delete cache, 5 autostart, 6 parental control, 7 system settings.
     */
    @Test
    public void systemSettingsTilesOpenSystemScreens() throws Exception {
        SettingActivity settings = openSettings();
        GridView grid = settings.findViewById(R.id.setting_list);
        // getChildCount counts the cells laid out, so all eight tiles must fit on the xlarge-land
        // screen.
        assertEquals(8, grid.getChildCount());
        assertEquals("Wifi", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewsetting)).getText().toString());
        tap(settings, 0);
        started(settings, Settings.ACTION_WIFI_SETTINGS);
        tap(settings, 1);
        started(settings, Settings.ACTION_DISPLAY_SETTINGS);
        tap(settings, 7);
        started(settings, Settings.ACTION_SETTINGS);
    }

    @Test
    public void checkUpdatesSaysNoneOrDownloadsTheUpdate() throws Exception {
        final SettingActivity settings = openSettings();
        tap(settings, 2);
        // With the latest at "1.0", the app's own version, the check finds no update; at "2.0" it
        // offers the APK.
        assertTrue(waitFor(() -> toast("no update found.")));
        portal.setLatestVersion("2.0");
        tap(settings, 2);
        updateOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstaller(settings, "vodstudio.apk", "stalkeremu-update.apk");
    }

    @Test
    public void contactUsShowsTheDealersMessage() {
        SettingActivity settings = openSettings();
        tap(settings, 3);
        assertTrue(waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing()));
        assertEquals("Your dealer: Brivebex Support, support line +351 210 000 000, Mon-Fri 9:00-18:00.",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().dismiss();
        // An empty contact makes the service answer an empty body, which the app reports as no
        // result.
        portal.setContact("");
        tap(settings, 3);
        assertTrue(waitFor(() -> toast("No Result Found...")));
    }

    @Test
    public void deleteAllCacheAsksThenClears() throws Exception {
        // Four files: a cached image, a saved JSON, a downloaded APK and a download that is not an
        // APK; only the last must survive the clear.
        File cached = new File(app.getCacheDir(), "img/poster.png"), saved = new File(app.getFilesDir(), "old.json");
        File apk = new File(app.getFilesDir(), "download/app.apk");
        File other = new File(app.getFilesDir(), "download/notes.txt");
        for (File f : new File[]{cached, saved, apk, other}) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        SettingActivity settings = openSettings();
        tap(settings, 4);
        AlertDialog ask = (AlertDialog) latestDialog();
        assertEquals("Are you sure you want to delete all cache data?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> toast("Cache Cleared...")));
        assertFalse(cached.exists() || saved.exists() || apk.exists());
        assertTrue(other.exists());
    }

    @Test
    public void autoStartOnBootCheckboxIsSaved() {
        SettingActivity settings = openSettings();
        tap(settings, 5);
        CheckBox box = latestDialog().findViewById(R.id.autostart_checkbox);
        assertFalse(box.isChecked());
        box.performClick();
        // The choice is stored as soon as the box is clicked, as "setyes" or "setno", with no
        // dialog button pressed.
        assertEquals("setyes", app.getSharedPreferences("setautobootoption", Context.MODE_PRIVATE)
                .getString("currentbootornot", ""));
        latestDialog().findViewById(R.id.boot_dialogue_cancel_button).performClick();
        tap(settings, 5);
        box = latestDialog().findViewById(R.id.autostart_checkbox);
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals("setno", app.getSharedPreferences("setautobootoption", Context.MODE_PRIVATE)
                .getString("currentbootornot", ""));
    }

    @Test
    public void parentalControlChangesThePortalsPassword() {
        SettingActivity settings = openSettings();
        String old = Constants.parentPassword;
        // "1234" is the parental PIN of the ACTIVE_MAC account in the portal data.
        assertEquals("1234", old);
        try {
            tap(settings, 6);
            Dialog dialog = latestDialog();
            EditText oldPass = dialog.findViewById(R.id.parent_pass_et), newPass = dialog.findViewById(R.id.new_pass_et);
            dialog.findViewById(R.id.req_send_button).performClick();
            assertTrue(toast("Field cannot be empty"));
            // A wrong old password is refused in the app: the dialog stays open and 9999 never
            // reaches the portal.
            oldPass.setText("9999");
            newPass.setText("4321");
            dialog.findViewById(R.id.req_send_button).performClick();
            assertTrue(toast("Please enter correct parent password"));
            assertTrue(dialog.isShowing());
            oldPass.setText(old);
            dialog.findViewById(R.id.req_send_button).performClick();
            assertTrue(waitFor(() -> toast("Password Successfully changed.")));
            assertFalse(dialog.isShowing());
            assertEquals("4321", Constants.parentPassword);
            assertEquals("4321", StalkerProtocol.getParentPassword());
            String sent = "";
            for (String r : portal.requests()) if (r.contains("action=set_parent_password")) sent += r;
            // One request carries the old password, the new one and its repeat.
            assertTrue(sent, sent.contains("parent_password=1234&pass=4321&repeat_pass=4321") && !sent.contains("9999"));
        } finally {
            // The portal keeps the PIN in memory, so it is set back for later tests; if the change
            // never happened, the portal refuses this call, because 4321 is not the current PIN.
            StalkerProtocol.sendParentPassInfo(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), "4321", old, old);
        }
    }

    @Test
    public void changeMacIsTheDeviceMacAfterARestart() {
        SettingActivity settings = openSettings();
        // Four MENU presses bring up the menu that holds the change-MAC entry.
        for (int i = 0; i < 4; i++)
            settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AppDriver.idle(100);
        latestDialog().findViewById(R.id.dialog_mac).performClick();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.req_send_button).performClick();
        assertTrue(toast("Field cannot be empty"));
        ((EditText) dialog.findViewById(R.id.mac_et)).setText("00:1A:79:00:00:99");
        dialog.findViewById(R.id.req_send_button).performClick();
        assertTrue(toast("Restart your application"));
        assertFalse(dialog.isShowing());
        // the next start shows it, reports it, and checks the forced update for it
        final HomeActivity restarted = startHome();
        assertEquals("00:1A:79:00:00:99", text(restarted, R.id.fmacid));
        AppDriver.idle(17000);
        updateOffer();
        // The trailing space ends the path, so a longer MAC would not match.
        assertTrue(portal.requests().toString().contains("GET /service/update/mac/00:1A:79:00:00:99 "));
    }
}
