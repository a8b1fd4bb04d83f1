package com.brivebex.stalkeremu;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.brivebex.stalkeremu.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The servers screen, reached from the home Servers tile, adds portals and connects to the one picked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ServersTest {
    /**
     * Any MAC other than the data's active and expired ones is unknown to the portal until it logs
     * in.
     */
    static final String SECOND_MAC = "00:1A:79:00:41:01"; // unknown to the portal: it logs in

    private static SettingsActivity openServers(HomeActivity home) {
        // Drops intents started earlier, so the queue holds only the start this click makes.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.servers_layout).performClick();
        SettingsActivity servers = follow(home, SettingsActivity.class);
        idle(300);
        return servers;
    }

    private static void add(SettingsActivity servers, String name, String url, String mac, String user, String pass) {
        ((EditText) servers.findViewById(R.id.server_name_et)).setText(name);
        ((EditText) servers.findViewById(R.id.server_url_et)).setText(url);
        ((EditText) servers.findViewById(R.id.server_mac_et)).setText(mac);
        ((EditText) servers.findViewById(R.id.server_user_et)).setText(user);
        ((EditText) servers.findViewById(R.id.server_pass_et)).setText(pass);
        servers.findViewById(R.id.add_server_button).performClick();
        idle(300);
    }

    /** The names listed and, for each row, whether its portal is ticked. */
    private static String rows(SettingsActivity servers) {
        ListView list = (ListView) servers.findViewById(R.id.server_list);
        StringBuilder sb = new StringBuilder();
        // getChildCount counts the rows laid out on screen, not every adapter item, so a longer
        // list would be cut short.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Drawable tick = row.findViewById(R.id.portal_img).getBackground();
            sb.append(((TextView) row.findViewById(R.id.server_text)).getText())
                    .append(tick != null && shadowOf(tick).getCreatedFromResId() == R.drawable.tickcheck ? "+" : "").append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void addsPortalsAndConnectsToThePickedOne() {
        portal();
        StalkerThread.setServer(null); // a fresh process
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(1500);
        SettingsActivity servers = openServers(home);
        assertEquals(text(home, R.id.fmacid), text(servers, R.id.server_mac_et));

        // An empty URL is refused: nothing is saved and a toast says why.
        add(servers, "No URL", "", ACTIVE_MAC, "", "");
        assertEquals(0, Server.count());
        assertEquals("Field cannot be empty", ShadowToast.getTextOfLatestToast());

        add(servers, "First", portalUrl(), ACTIVE_MAC, "", "");
        add(servers, "Second", portalUrl(), SECOND_MAC, LOGIN, PASSWORD);
        assertEquals("First Second", rows(servers));

        ListView list = (ListView) servers.findViewById(R.id.server_list);
        // Position 1 is "Second", the portal with SECOND_MAC and a login; picking it closes the
        // servers screen.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(servers.isFinishing());
        connect(home);
        assertNotNull(StalkerThread.getAuth());
        boolean loggedIn = false;
        // endsWith matches only a GET line: a POST line ends with " body=" and its form.
        for (String r : portal().requests())
            loggedIn |= r.contains("action=do_auth&login=demo") && r.endsWith("mac=" + SECOND_MAC);
        assertTrue(loggedIn);
        assertEquals(0, com.brivebex.stalkeremu.Config.Constants.stalkerProtocolStatus);

        // Reopened, the list shows the picked portal ticked.
        assertEquals("First Second+", rows(openServers(home)));
    }
}
