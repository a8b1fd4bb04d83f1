package com.brivebex.stalkeremu;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivebex.stalkeremu.Config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The series screen reached from the home screen's Series tile, and a series' detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SeriesTest {
    /** The stand-in's 15 series, newest first: 14 on page 1, "Harbour Street" alone on page 2. */
    static final List<String> FIRST_ROW = Arrays.asList("The Informant", "Cold Case Unit", "Weekend Dads",
            "Office Party", "Kitchen Nightmares Inc");
    /**
     * Static because the static helpers read it; openSeries resets it before home starts, so
     * requests made while opening are included.
     */
    static int mark; // requests the stand-in saw before this test
    static HomeActivity home;

    @Test
    public void categoriesPagesSwitchingAndSearch() {
        final TvSeriesActivity series = openSeries();
        final AdapterView<?> cats = (AdapterView<?>) series.findViewById(R.id.cat_list);
        final AdapterView<?> grid = (AdapterView<?>) series.findViewById(R.id.vod_chan_list);
        assertEquals(Arrays.asList("ALL", "DRAMA", "COMEDY", "CRIME"), labels(cats, R.id.label));
        assertEquals(15, grid.getAdapter().getCount());
        assertEquals(FIRST_ROW, labels(grid, R.id.label).subList(0, 5));
        // the second page comes as the grid shows its last item
        grid.setSelection(14);
        waitForLabel(grid, R.id.label, "Harbour Street");
        assertTrue(sent("type=series&action=get_ordered_list&category=*&fav=0&sortby=added&hd=0&p=2"));

        click(cats, R.id.label, "DRAMA");
        // Both the adapter and the laid-out cells must hold 9, so the labels read next are the
        // whole DRAMA list and not a partial layout.
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 9 && labels(grid, R.id.label).size() == 9;
            }
        }));
        assertEquals(Arrays.asList("Second Chances", "River House", "Paper Towns", "Northern Lights", "Golden Years",
                "Family Ties", "Doctors of Hope", "The Long Winter", "Harbour Street"), labels(grid, R.id.label));

        // search looks in the chosen category; an empty field only says so
        TextView field = (TextView) series.findViewById(R.id.search_et);
        field.setText("the");
        series.findViewById(R.id.movie_drama_search_button).performClick();
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return labels(grid, R.id.label).equals(Arrays.asList("Northern Lights", "The Long Winter"));
            }
        }));
        assertTrue(sent("category=1&fav=0&sortby=added&hd=0&p=0&search=the"));
        // Request count before the empty search; that search must send nothing.
        int before = AppDriver.portal().requests().size();
        field.setText("");
        series.findViewById(R.id.movie_drama_search_button).performClick();
        // Lets any stray request reach the portal before counting again.
        AppDriver.idle(500);
        assertEquals("no text found to search", ShadowToast.getTextOfLatestToast());
        assertEquals(before, AppDriver.portal().requests().size());

        // back to ALL: the 15 series once each, Drama's page did not join the list
        click(cats, R.id.label, "ALL");
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return labels(grid, R.id.label).subList(0, 5).equals(FIRST_ROW);
            }
        }));
        assertEquals(15, grid.getAdapter().getCount());
        // The kept ALL list still has 15, so DRAMA's page was not appended to it.
        assertEquals(15, ChannelManager.getSeriesList().size());
        grid.setSelection(14);
        waitForLabel(grid, R.id.label, "Harbour Street");
    }

    @Test
    public void seriesSeasonsEpisodesAndPlaying() {
        TvSeriesActivity series = openSeries();
        AdapterView<?> grid = (AdapterView<?>) series.findViewById(R.id.vod_chan_list);
        // Scrolls so that item 12 is laid out; click finds only shown items.
        grid.setSelection(12);
        waitForLabel(grid, R.id.label, "Doctors of Hope");
        click(grid, R.id.label, "Doctors of Hope");
        final TvSeriesDetailActivity detail = AppDriver.follow(series, TvSeriesDetailActivity.class);
        assertEquals("Doctors of Hope", AppDriver.text(detail, R.id.movie_name_is));
        assertEquals("A hospital and its night shift.", AppDriver.text(detail, R.id.description));
        assertEquals("2018", AppDriver.text(detail, R.id.year));
        final AdapterView<?> seasons = (AdapterView<?>) detail.findViewById(R.id.episodes_gridview);
        waitForLabel(seasons, R.id.episode_tv, "Season 3");
        assertEquals(Arrays.asList("Season 1", "Season 2", "Season 3"), labels(seasons, R.id.episode_tv));

        click(seasons, R.id.episode_tv, "Season 3");
        waitForLabel(seasons, R.id.episode_tv, "Episode No 1");
        assertEquals(8, labels(seasons, R.id.episode_tv).size());
        // Back from the episodes goes back to the seasons, not out of the screen
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForLabel(seasons, R.id.episode_tv, "Season 1");
        // The screen is still open, so Back was taken by the episode list.
        assertFalse(detail.isFinishing());

        click(seasons, R.id.episode_tv, "Season 3");
        waitForLabel(seasons, R.id.episode_tv, "Episode No 5");
        click(seasons, R.id.episode_tv, "Episode No 5");
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Checks that the started screen is the player, not just that some screen was
                // started.
                ShadowActivity.IntentForResult next = shadowOf(detail).peekNextStartedActivityForResult();
                return next != null && next.intent.getComponent().getClassName().equals(PlayerActivity.class.getName());
            }
        }));
        PlayerActivity player = AppDriver.follow(detail, PlayerActivity.class);
        // The link request names the season's media and episode 5 through series=5.
        assertTrue(sent("type=vod&action=create_link&cmd=%2Fmedia%2Fseason_2033.mpg&series=5&"));
        String url = player.getIntent().getStringExtra("url");
        assertTrue(url, url.matches("http://[^/]+:" + AppDriver.portal().port() + "/vod/season_2033_5\\.mp4"));
        assertEquals("Doctors of Hope - Season 3 - Episode 5", AppDriver.text(player, R.id.player_name));
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The player's GET of the file shows the stream itself was requested.
                return sent("GET /vod/season_2033_5.mp4");
            }
        }));
    }

    @Test
    public void searchBeforeTheCategoriesArriveThenTheirFailureIsShown() throws Exception {
        // Run first with the working portal so that home exists and the series flag is set before
        // the loader is switched.
        openSeries();
        ServerSocket slow = new ServerSocket(0); // a portal that has not answered yet
        String loader = StalkerProtocol.getAjaxLoader();
        StalkerProtocol.setAjaxLoader("http://localhost:" + slow.getLocalPort() + "/stalker_portal/server/load.php");
        try {
            // A second series screen, opened from that home, whose category request now hangs on
            // the silent port.
            home.findViewById(R.id.series_layout).performClick();
            final TvSeriesActivity waiting = AppDriver.follow(home, TvSeriesActivity.class);
            assertTrue(AppDriver.waitFor(() -> waiting.findViewById(R.id.search_dialog).isShown()));
            ((TextView) waiting.findViewById(R.id.search_et)).setText("the");
            waiting.findViewById(R.id.movie_drama_search_button).performClick();
            slow.close(); // the category download fails
            assertTrue(AppDriver.waitFor(() -> waiting.errorDialog != null && waiting.errorDialog.isShowing()));
            assertEquals("Error", ((TextView) waiting.errorDialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        } finally {
            slow.close();
            StalkerProtocol.setAjaxLoader(loader);
        }
    }

    /** Home, connected to the stand-in, its Series tile clicked once the portal said it has series. */
    static TvSeriesActivity openSeries() {
        mark = AppDriver.portal().requests().size();
        AppDriver.addActiveServer(RuntimeEnvironment.getApplication(), AppDriver.portalUrl(), AppDriver.ACTIVE_MAC, "", "");
        // The flag is static and may still be true from an earlier test; resetting it means the
        // wait below only passes once this home's portal answer sets it.
        Constants.hasTvSeries = false;
        home = AppDriver.startHome();
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Constants.hasTvSeries;
            }
        }));
        // The tile is clicked only after the flag is true, as the series screen relies on it.
        home.findViewById(R.id.series_layout).performClick();
        TvSeriesActivity series = AppDriver.follow(home, TvSeriesActivity.class);
        waitForLabel((AdapterView<?>) series.findViewById(R.id.vod_chan_list), R.id.label, "The Informant");
        return series;
    }

    /**
     * Reads only the cells laid out, not every adapter item, in order from the first visible one.
     */
    static List<String> labels(AdapterView<?> list, int id) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    static void waitForLabel(final AdapterView<?> list, final int id, final String text) {
        assertTrue(text, AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return labels(list, id).contains(text);
            }
        }));
    }

    /** Clicks the shown item with the given text, as a tap on it does. */
    static void click(AdapterView<?> list, int id, String text) {
        // The text must be among the shown items; the shown index is offset by the first visible
        // position to get the adapter position.
        AppDriver.clickItem(list, list.getFirstVisiblePosition() + labels(list, id).indexOf(text));
    }

    /** Whether a request since the test began held the part. */
    static boolean sent(String part) {
        for (String request : AppDriver.portal().requests().subList(mark, AppDriver.portal().requests().size()))
            if (request.contains(part)) return true;
        return false;
    }
}
