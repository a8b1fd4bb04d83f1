package com.brivebex.stalkeremu;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivebex.stalkeremu.Models.Channel;
import com.brivebex.stalkeremu.Models.ChannelEPG;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import static com.brivebex.stalkeremu.AppDriver.open;
import static com.brivebex.stalkeremu.AppDriver.portal;
import static com.brivebex.stalkeremu.AppDriver.text;
import static com.brivebex.stalkeremu.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live TV and the player, from the home screen's Live TV tile, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class LiveTvTest {
    private ChannelsNewActivity3 tv;
    private ListView chans;
    private int mark; // requests the stand-in saw before this test

    /** Home → Live TV tile → the channel screen, with the first genre's first page listed. D-pad mode, as on a box. */
    private ActivityController<ChannelsNewActivity3> openLiveTv() {
        // Requests made before this point are skipped by requests() and seen().
        mark = portal().requests().size();
        // Without touch mode, setSelection focuses the row and the key events act as on a remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        AppDriver.addActiveServer(RuntimeEnvironment.getApplication(), AppDriver.portalUrl(), AppDriver.ACTIVE_MAC, "", "");
        HomeActivity home = AppDriver.startHome();
        home.findViewById(R.id.tv_layout).performClick();
        ActivityController<ChannelsNewActivity3> c = open(home, ChannelsNewActivity3.class);
        tv = c.get();
        chans = tv.findViewById(R.id.chan_list);
        // Waits for rows, a laid-out first row and the end of loading, so later reads see a
        // settled list.
        assertTrue(waitFor(() -> chans.getCount() > 0 && row(0) != null && !tv.gettingChannelList));
        return c;
    }

    /** The visible row view of a list position, or null. */
    private static View rowOf(ListView list, int pos) {
        // Children are indexed from the first visible position; null when pos is off screen.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private View row(int pos) {
        return rowOf(chans, pos);
    }

    private static String rowText(ListView list, int pos, int id) {
        View v = rowOf(list, pos);
        return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int pos) {
        AppDriver.clickItem(list, pos);
    }

    private void longClick(int pos) {
        // Calls the listener directly, passing the position as both position and id.
        chans.getOnItemLongClickListener().onItemLongClick(chans, row(pos), pos, pos);
    }

    private void key(int code) {
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** How many requests since the test began hold all the parts. */
    private int requests(String... parts) {
        int n = 0;
        for (String r : portal().requests().subList(mark, portal().requests().size())) {
            boolean all = true;
            // Every part must appear in the same request; their order is not checked.
            for (String part : parts) all &= r.contains(part);
            if (all) n++;
        }
        return n;
    }

    private boolean seen(String... parts) {
        return requests(parts) > 0;
    }

    private static String toast() {
        // Empty rather than null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void genresThenChannelsWithPagesLoadedOnScroll() {
        openLiveTv();
        ListView cats = tv.findViewById(R.id.cat_list);
        assertEquals(6, cats.getCount());
        assertEquals("ALL FAVORITE NEWS ENTERTAINMENT SPORTS FOR ADULTS", join(cats));
        // ALL: 22 channels, the first page of 14 loaded; number, name, archive clock, no lock.
        assertEquals(22, chans.getCount());
        // 22 channels in all, but only the first page of 14 is held, so rows 14–21 need page 2.
        assertEquals(14, ChannelManager.getChannelList().size());
        assertEquals("City News 24", rowText(chans, 0, R.id.chan_name));
        assertEquals("1", rowText(chans, 0, R.id.chan_number));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.timeshift_clock).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.movie_lock).getVisibility());
        // Scrolling to the end loads page 2: the adult channels show their lock.
        chans.setSelection(21);
        // Selecting row 21 scrolls past the loaded page and triggers the p=2 request.
        assertTrue(waitFor(() -> "Late Lounge".equals(rowText(chans, 21, R.id.chan_name))));
        assertTrue(seen("action=get_ordered_list", "genre=*", "&p=2&"));
        assertEquals(View.VISIBLE, row(21).findViewById(R.id.movie_lock).getVisibility());
        // A genre lists its own channels.
        click(cats, 3);
        // The fourth genre lists 15 channels, fetched with genre=2.
        assertTrue(waitFor(() -> chans.getCount() == 15 && "Vista One".equals(rowText(chans, 0, R.id.chan_name))));
        assertTrue(seen("action=get_ordered_list", "genre=2&"));
    }

    @Test
    public void genresThatCannotBeFetchedShowTheError() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        String url = "http://localhost:" + socket.getLocalPort() + "/stalker_portal/c/";
        socket.close(); // nothing listens there now
        portal();
        AppDriver.addActiveServer(RuntimeEnvironment.getApplication(), url, AppDriver.ACTIVE_MAC, "", "");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null));
        final WebViewActivity web = AppDriver.follow(home, WebViewActivity.class);
        assertTrue(waitFor(web::isFinishing)); // no portal found
        home.findViewById(R.id.tv_layout).performClick();
        tv = open(home, ChannelsNewActivity3.class).get();
        // The positive button of the error closes the channel screen.
        assertTrue(waitFor(() -> AppDriver.latestDialog() != null && AppDriver.latestDialog().isShowing()));
        ((AlertDialog) AppDriver.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(tv::isFinishing));
    }

    @Test
    public void aPageOfTheGenreLeftIsNotAddedToTheNextOne() {
        openLiveTv();
        ListView cats = tv.findViewById(R.id.cat_list);
        synchronized (portal()) { // the stand-in answers one request at a time, under this lock
            // Holding the lock keeps the page 2 request unanswered while the genre is switched.
            chans.setSelection(21);
            assertTrue(waitFor(() -> seen("action=get_ordered_list", "genre=*", "&p=2&")));
            click(cats, 2); // NEWS, while ALL's second page is on its way
        }
        // Page 2 of ALL arrives after NEWS is listed and must not be appended to its 3 channels.
        assertTrue(waitFor(() -> chans.getCount() == 3 && "City News 24".equals(rowText(chans, 0, R.id.chan_name))
                && !tv.gettingChannelList));
        click(chans, 0);
        assertTrue(waitFor(() -> tv.videoView.isPlaying()));
        assertEquals("City News 24", text(tv, R.id.viewing_channel_text));
    }

    private static String join(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Joins the adapter items' own text, not the row views, so rows off screen count too.
        for (int i = 0; i < list.getCount(); i++)
            sb.append(i > 0 ? " " : "").append(list.getAdapter().getItem(i));
        return sb.toString();
    }

    @Test
    public void censoredGenreAndChannelAskForTheParentalPin() {
        openLiveTv();
        // A locked channel in ALL plays only with the right PIN.
        chans.setSelection(20);
        // Night Club, at position 20, is on page 2 and locked.
        assertTrue(waitFor(() -> "Night Club".equals(rowText(chans, 20, R.id.chan_name))));
        click(chans, 20);
        Dialog channelLock = AppDriver.latestDialog();
        ((EditText) channelLock.findViewById(R.id.lock_et)).setText("0000");
        channelLock.findViewById(R.id.lock_ok_button).performClick();
        AppDriver.idle(1000);
        // A wrong PIN neither plays nor even requests the stream.
        assertFalse(tv.videoView.isPlaying() || seen("GET /live/21.ts"));
        ((EditText) channelLock.findViewById(R.id.lock_et)).setText("1234");
        channelLock.findViewById(R.id.lock_ok_button).performClick();
        assertTrue(waitFor(() -> tv.videoView.isPlaying() && seen("GET /live/21.ts")));
        ListView cats = tv.findViewById(R.id.cat_list);
        // The genre at index 5 is censored, so listing it asks for the PIN itself.
        click(cats, 5);
        Dialog lock = AppDriver.latestDialog();
        assertTrue(lock.isShowing());
        EditText pin = lock.findViewById(R.id.lock_et);
        lock.findViewById(R.id.lock_ok_button).performClick();
        assertEquals("Field cannot be empty", toast());
        pin.setText("0000");
        lock.findViewById(R.id.lock_ok_button).performClick();
        assertEquals("Incorrect Pin", toast());
        assertTrue(lock.isShowing());
        pin.setText("1234");
        lock.findViewById(R.id.lock_ok_button).performClick();
        assertFalse(lock.isShowing());
        // With the right PIN, the genre lists its 2 channels.
        assertTrue(waitFor(() -> chans.getCount() == 2 && "Night Club".equals(rowText(chans, 0, R.id.chan_name))));
    }

    @Test
    public void favouritesAreAddedListedAndRemoved() {
        openLiveTv();
        // Position 2 is channel number 3, sent as fav_ch=3.
        longClick(2);
        AlertDialog add = (AlertDialog) AppDriver.latestDialog();
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> seen("action=set_fav", "fav_ch=3&")));
        // Adding the same channel again only toasts.
        longClick(2);
        ((AlertDialog) AppDriver.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> toast().equals("Channel Already Added.")));
        // FAVORITE lists the portal's favourites.
        click((ListView) tv.findViewById(R.id.cat_list), 1);
        // In FAVORITE the row name carries the channel number, two spaces, then the name.
        assertTrue(waitFor(() -> chans.getCount() == 1 && "3  Business Channel".equals(rowText(chans, 0, R.id.chan_name))));
        longClick(0);
        AlertDialog remove = (AlertDialog) AppDriver.latestDialog();
        assertEquals("Do you want to remove channel Business Channel from Favorite?",
                ((TextView) remove.findViewById(android.R.id.message)).getText().toString());
        // The negative button removes the favourite.
        remove.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Removing the last favourite sends an empty fav_ch and leaves an empty adapter, not none.
        assertTrue(waitFor(() -> seen("action=set_fav", "fav_ch=&") && chans.getAdapter() != null && chans.getCount() == 0));
    }

    @Test
    public void focusedChannelShowsItsShortGuide() {
        openLiveTv();
        final ListView epg = tv.findViewById(R.id.short_epg);
        assertTrue(waitFor(() -> epg.getCount() > 0));
        // Position 3 is Vista One, whose guide is fetched with ch_id=4.
        chans.setSelection(3);
        assertTrue(waitFor(() -> tv.getSelectedChannel().channelName().equals("Vista One") && tv.getSelectedChannel().epg != null
                && epg.getAdapter().getItem(0).equals(tv.getSelectedChannel().epg.getPrograms().get(0).time + " - "
                + tv.getSelectedChannel().epg.getPrograms().get(0).name)));
        ChannelEPG.Program now = tv.getSelectedChannel().epg.getPrograms().get(0);
        assertTrue(seen("action=get_short_epg", "ch_id=4&"));
        // Seconds, matching the guide's timestamps; the first programme must be on air now, stop
        // excluded.
        long t = System.currentTimeMillis() / 1000;
        assertTrue(now.start_ts <= t && t < now.stop_ts);
    }

    @Test
    public void channelsPlayInTheWindowThenFullScreenAndZap() {
        ActivityController<ChannelsNewActivity3> controller = openLiveTv();
        final View video = tv.findViewById(R.id.video_window);
        // A direct stream plays in the window and is logged.
        click(chans, 0);
        assertTrue(waitFor(() -> tv.videoView.isPlaying()));
        assertTrue(seen("GET /live/1.ts") && seen("real_action=play"));
        assertEquals("City News 24", text(tv, R.id.viewing_channel_text));
        // Clicked again: full screen with the info overlay.
        click(chans, 0);
        // A second click on the playing channel goes full screen.
        assertTrue(tv.isFullscreen);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);
        assertEquals(View.VISIBLE, tv.findViewById(R.id.channel_info_layout).getVisibility());
        // Up zaps to the next channel, which needs a temporary link from the portal.
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Channel 2 needs a temporary link, so create_link must precede the tokened stream.
        assertTrue(waitFor(() -> tv.videoView.isPlaying() && seen("GET /live/2.ts?token=")));
        assertTrue(seen("type=itv", "action=create_link", "cmd=http%3A%2F%2Flocalhost%2Fch%2F2_"));
        assertEquals("World News", text(tv, R.id.channel_full_name));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(waitFor(() -> tv.videoView.isPlaying() && text(tv, R.id.channel_full_name).equals("City News 24")));
        // Back leaves full screen.
        key(KeyEvent.KEYCODE_BACK);
        // Back in full screen returns to the window without leaving the screen.
        assertFalse(tv.isFullscreen);
        assertEquals(View.GONE, tv.findViewById(R.id.channel_info_layout).getVisibility());
        // A stream that fails is retried.
        chans.setSelection(17);
        // Test Card fails to play, so at least two requests for its stream show it is retried.
        assertTrue(waitFor(() -> "Test Card".equals(rowText(chans, 17, R.id.chan_name))));
        click(chans, 17);
        assertTrue(waitFor(() -> requests("GET /live/18.ts") >= 2));
        // Leaving stops the player and logs the stop.
        key(KeyEvent.KEYCODE_BACK);
        // Back out of the window finishes the screen.
        assertTrue(tv.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(waitFor(() -> seen("real_action=stop")));
        AppDriver.idle(1000);
        int tries = requests("GET /live/18.ts");
        // 9 s with no new request for the failing stream shows the retries stopped with the
        // screen.
        AppDriver.idle(9000);
        assertFalse(tv.videoView.isPlaying());
        assertEquals(tries, requests("GET /live/18.ts"));
    }

    @Test
    public void channelUpPastALockedLastLoadedChannelStaysOnThePlayingOne() throws Exception {
        openLiveTv();
        // The first page ends on a locked channel, as a portal may send it; the second is not loaded yet.
        Field censored = Channel.class.getDeclaredField("censored");
        // The private censored flag of index 13, the last channel of the first page, is set by
        // reflection.
        censored.setAccessible(true);
        censored.set(tv.currentChannels.get(13), true);
        click(chans, 0);
        assertTrue(waitFor(() -> tv.videoView.isPlaying()));
        click(chans, 0);
        // Twelve Ups walk from position 0 to 12, each playing the next channel.
        for (int i = 1; i <= 12; i++) {
            final String name = tv.currentChannels.get(i).channelName();
            key(KeyEvent.KEYCODE_DPAD_UP);
            assertTrue(waitFor(() -> tv.videoView.isPlaying() && tv.playingChannel.channelName().equals(name)));
        }
        // Up onto the locked, last loaded channel replays channel 13 rather than moving on.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(waitFor(() -> tv.videoView.isPlaying() && requests("GET /live/13.ts") >= 2));
        assertEquals("Kitchen TV", text(tv, R.id.channel_full_name));
    }

    @Test
    public void leavingJustAfterTheWeekGuideDoesNotReplay() {
        ActivityController<ChannelsNewActivity3> controller = openLiveTv();
        click(chans, 0);
        assertTrue(waitFor(() -> tv.videoView.isPlaying() && tv.getSelectedChannel() != null));
        key(KeyEvent.KEYCODE_MENU);
        ShadowActivity.IntentForResult guide = shadowOf(tv).getNextStartedActivityForResult();
        // RESULT_CANCELED is what Back from the guide returns.
        shadowOf(tv).receiveResult(guide.intent, Activity.RESULT_CANCELED, null); // Back from the guide
        key(KeyEvent.KEYCODE_BACK);
        controller.pause().stop().destroy();
        int plays = requests("GET /live/1.ts");
        // 4 s with no new request shows the guide's return did not restart playback after leaving.
        AppDriver.idle(4000);
        assertFalse(tv.videoView.isPlaying());
        assertEquals(plays, requests("GET /live/1.ts"));
    }

    @Test
    public void weekGuideWhoseDaysCannotBeFetchedStopsWaiting() {
        openLiveTv();
        chans.setSelection(3);
        assertTrue(waitFor(() -> tv.getSelectedChannel().channelName().equals("Vista One")));
        StalkerThread.setAuth("0"); // a token the portal does not know (403)
        key(KeyEvent.KEYCODE_MENU);
        final EPGOfWeekActivity week = open(tv, EPGOfWeekActivity.class).get();
        assertTrue(waitFor(() -> seen("action=get_week")));
        // The indicator is hidden even when the days fail to load.
        assertTrue(waitFor(() -> week.findViewById(R.id.connecting_indicator).getVisibility() == View.GONE));
    }

    /** A channel whose JSON had no name differs from a named one and equals another with none. */
    @Test
    public void channelsWithNoNameCompare() throws Exception {
        // The JSON has no name field.
        JSONObject j = new JSONObject("{\"id\":\"7\",\"cmd\":\"ffmpeg x\",\"tv_genre_id\":\"1\",\"use_http_tmp_link\":\"0\","
                + "\"censored\":\"0\",\"logo\":\"\",\"number\":\"7\",\"archive\":\"0\",\"tv_archive_duration\":\"0\",\"cur_playing\":\"\"}");
        Channel unnamed = Channel.fromJSON(j, "h", "/p", "ALL");
        assertFalse(Channel.fromData(1, "x", "All", "1", "One", "1").equals(unnamed));
        assertTrue(unnamed.equals(Channel.fromJSON(j, "h", "/p", "ALL")));
    }

    @Test
    public void weekGuideListsDaysAndProgrammesAndPlaysTheArchive() {
        openLiveTv();
        chans.setSelection(3);
        assertTrue(waitFor(() -> tv.getSelectedChannel().channelName().equals("Vista One")));
        key(KeyEvent.KEYCODE_MENU);
        final EPGOfWeekActivity week = open(tv, EPGOfWeekActivity.class).get();
        final ListView days = week.findViewById(R.id.day_list), progs = week.findViewById(R.id.program_list);
        // Seven days around today, today chosen, the programme on air focused with its description.
        assertTrue(waitFor(() -> days.getCount() == 7 && progs.getSelectedItem() != null
                && week.findViewById(R.id.connecting_indicator).getVisibility() == View.GONE));
        // 7 days with today at index 3: three before, three after.
        assertEquals(3, days.getSelectedItemPosition());
        ChannelEPG.Program onAir = (ChannelEPG.Program) progs.getSelectedItem();
        long t = System.currentTimeMillis() / 1000;
        assertTrue(onAir.start_ts <= t && t < onAir.stop_ts);
        assertEquals(onAir.descr, text(week, R.id.program_desc));
        // Yesterday: all twelve programmes, the second page loaded as the list scrolls.
        days.setSelection(2);
        // Programme times begin with the day's f_mysql date, so a match shows yesterday's list is
        // shown.
        final String yesterday = week.days.get(2).f_mysql;
        assertTrue(waitFor(() -> ((ChannelEPG.Program) progs.getAdapter().getItem(0)).time.startsWith(yesterday)));
        progs.setSelection(11);
        // The twelfth programme is at index 11 and needs page 2.
        assertTrue(waitFor(() -> "22:00 - Comedy Hour".equals(rowText(progs, 11, R.id.text_big))));
        assertTrue(seen("action=get_simple_data_table", "ch_id=4&", "date=" + yesterday, "&p=2&"));
        // An archived programme plays in the player, which shows its name.
        progs.setSelection(0);
        assertTrue(waitFor(() -> "00:00 - Late Movie".equals(rowText(progs, 0, R.id.text_big))));
        click(progs, 0);
        assertTrue(waitFor(() -> shadowOf(week).peekNextStartedActivityForResult() != null));
        ChannelEPG.Program late = (ChannelEPG.Program) progs.getAdapter().getItem(0);
        final PlayerActivity player = open(week, PlayerActivity.class).get();
        assertTrue(player.url.endsWith("/archive/" + late.id + ".ts"));
        assertTrue(waitFor(() -> player.videoView.isPlaying()));
        assertEquals("Late Movie", text(player, R.id.player_name));
        assertTrue(seen("GET /archive/" + late.id + ".ts"));
        // A programme the portal will not play (marked archived, not recorded yet): the player says so.
        days.setSelection(3);
        // The on-air programme is looked up in today's list to click its row.
        final int idx = week.epgOfWeek.get(week.days.get(3).f_mysql).getPrograms().indexOf(onAir);
        progs.setSelection(idx);
        assertTrue(waitFor(() -> progs.getSelectedItem() == onAir && rowOf(progs, idx) != null));
        // Marking it archived makes the app request a link the portal refuses; its cmd goes
        // URL-encoded.
        onAir.mark_archive = 1;
        onAir.cmd = "auto /media/" + onAir.id + ".mpg";
        click(progs, idx);
        assertTrue(waitFor(() -> shadowOf(week).peekNextStartedActivityForResult() != null));
        assertTrue(seen("type=tv_archive", "action=create_link", "cmd=auto%20%2Fmedia%2F" + onAir.id + ".mpg"));
        final PlayerActivity refused = open(week, PlayerActivity.class).get();
        assertTrue(waitFor(() -> toast().equals("Cannot Play at this time. please try later.")));
        assertFalse(refused.videoView.isPlaying());
    }
}
