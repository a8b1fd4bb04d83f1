package com.brivebex.stalkeremu;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tv.danmaku.ijk.media.widget.IjkVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The movies screen and its three detail screens, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MoviesTest {
    HomeActivity home;
    MoviesActivity movies;
    GridView grid;
    int seen;

    /** Home, then its Movies tile, until the categories and ALL's first page are shown. */
    @Before
    public void openMovies() {
        AppDriver.addActiveServer(RuntimeEnvironment.getApplication(), AppDriver.portalUrl(), AppDriver.ACTIVE_MAC, "", "");
        // Taken before home starts, so count() includes the requests made while this screen opened
        // and ignores anything recorded earlier.
        seen = AppDriver.portal().requests().size();
        home = AppDriver.startHome();
        home.findViewById(R.id.movies_layout).performClick();
        movies = AppDriver.follow(home, MoviesActivity.class);
        grid = (GridView) movies.findViewById(R.id.vod_chan_list);
        // Setup ends only once ALL's first item is shown and loading has finished.
        label(0, "Midnight Affair");
    }

    @Test
    public void categoriesPagesAndAllKeepsItsOwnMovies() {
        ListView cats = (ListView) movies.findViewById(R.id.cat_list);
        assertEquals(5, cats.getCount());
        assertEquals("ALL", cats.getItemAtPosition(0));
        assertEquals("ACTION", cats.getItemAtPosition(1));
        View first = grid.getChildAt(0);
        assertEquals("5.0", ((TextView) first.findViewById(R.id.movie_rating)).getText().toString());
        assertEquals("June 2024", ((TextView) first.findViewById(R.id.pub_date)).getText().toString());
        assertEquals(21, grid.getCount());

        // The second page (of 14) is fetched once, as the grid reaches its cells.
        label(20, "Iron Harbor");
        // Exactly one: laying out the same cells again must not request page 2 a second time.
        assertEquals(1, count("category=*&", "&p=2&"));

        // A category shows its own movies.
        cats.performItemClick(cats.getChildAt(1), 1, 1);
        label(0, "Zero Hour");
        assertEquals(15, grid.getCount());
        label(14, "Iron Harbor");
        assertEquals(1, count("category=1&", "&p=1&"));

        // Back on ALL: its own list, in its order, with no movies of the category appended.
        cats.performItemClick(cats.getChildAt(0), 0, 0);
        label(0, "Midnight Affair");
        label(14, "Final Round");
        // The kept ALL list still has 21 items, so the category's movies were not merged into it.
        assertEquals(21, ChannelManager.getMovieList().size());
        // Counted from before home opened, so this single first-page request for ALL is the one
        // made on opening; going back to ALL made no new one.
        assertEquals(1, count("category=*&", "&p=1&"));
    }

    @Test
    public void searchesTheCurrentCategory() {
        ListView cats = (ListView) movies.findViewById(R.id.cat_list);
        cats.performItemClick(cats.getChildAt(1), 1, 1);
        label(0, "Zero Hour");
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return movies.findViewById(R.id.search_dialog).isShown();
            }
        }));
        EditText field = (EditText) movies.findViewById(R.id.search_et);

        // Only ACTION's matches: the ADULT "Midnight Affair" also holds "night".
        field.setText("night");
        movies.findViewById(R.id.movie_drama_search_button).performClick();
        label(0, "Midnight Express Line");
        label(1, "Night Runner");
        assertEquals(2, grid.getCount());

        field.setText("zzz");
        movies.findViewById(R.id.movie_drama_search_button).performClick();
        // Both the item count and the laid-out cells must reach zero, so no cell from the previous
        // results stays visible.
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getCount() == 0 && grid.getChildCount() == 0;
            }
        }));

        field.setText("");
        // Search requests so far; an empty field must add none.
        int searches = count("search=", "");
        movies.findViewById(R.id.movie_drama_search_button).performClick();
        assertEquals("no text found to search", ShadowToast.getTextOfLatestToast());
        // Gives any stray request time to reach the portal before the count is compared again.
        AppDriver.idle(300);
        assertEquals(searches, count("search=", ""));
    }

    @Test
    public void singleMoviePlays() {
        click(grid, 3);
        MoviesSingleActivity single = AppDriver.follow(movies, MoviesSingleActivity.class);
        assertEquals("Summer Camp", AppDriver.text(single, R.id.movie_name_is));
        assertEquals("Counsellors lose the campers' bus.", AppDriver.text(single, R.id.description));
        GridView play = (GridView) single.findViewById(R.id.episodes_gridview);
        cell(play, 0, "Play");
        click(play, 0);
        assertPlays(single, "Summer Camp", "/vod/118.mp4");
    }

    @Test
    public void movieInPartsPlaysTheChosenPart() {
        click(grid, 5);
        MoviesDramaDetailActivity parts = AppDriver.follow(movies, MoviesDramaDetailActivity.class);
        assertEquals("The Wedding Trilogy", AppDriver.text(parts, R.id.movie_name_is));
        GridView cells = (GridView) parts.findViewById(R.id.episodes_gridview);
        assertEquals(3, cells.getCount());
        cell(cells, 1, "Episode No 2");
        click(cells, 1);
        assertPlays(parts, "The Wedding Trilogy", "/vod/116_2.mp4");
    }

    @Test
    public void movieWithFilesWalksSeasonsEpisodesFiles() {
        click(grid, 4);
        MoviesVivaDramaDetailActivity files = AppDriver.follow(movies, MoviesVivaDramaDetailActivity.class);
        assertEquals("Office Hours", AppDriver.text(files, R.id.movie_name_is));
        GridView cells = (GridView) files.findViewById(R.id.episodes_gridview);
        cell(cells, 1, "Season 2");
        click(cells, 1);
        cell(cells, 1, "Finale");
        cell(cells, 0, "New Boss");

        // An episode with no files says so; Back returns to the season's episodes.
        click(cells, 1);
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No Result Found.");
            }
        }));
        // The files view is emptied, not left showing the episodes.
        assertEquals(0, cells.getCount());
        // Calls the activity's own key handling, which goes back from the files to the episodes
        // instead of closing the screen.
        files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        cell(cells, 0, "New Boss");
        click(cells, 0);
        cell(cells, 0, "1080p");
        click(cells, 0);
        assertPlays(files, "Office Hours", "/vod/file_117211.mp4");
        files.finish();

        // A movie with files and no seasons lists its files at once.
        click(grid, 2);
        MoviesVivaDramaDetailActivity cuts = AppDriver.follow(movies, MoviesVivaDramaDetailActivity.class);
        GridView cutCells = (GridView) cuts.findViewById(R.id.episodes_gridview);
        cell(cutCells, 1, "Extended Cut");
        click(cutCells, 1);
        assertPlays(cuts, "Ocean Deep", "/vod/file_1192.mp4");
    }

    @Test
    public void anotherFileClickedAfterOneHasPlayedPlaysThatFile() {
        click(grid, 4);
        MoviesVivaDramaDetailActivity files = AppDriver.follow(movies, MoviesVivaDramaDetailActivity.class);
        GridView cells = (GridView) files.findViewById(R.id.episodes_gridview);
        cell(cells, 0, "Season 1");
        click(cells, 0);
        cell(cells, 0, "Pilot");
        click(cells, 0);
        // Waiting for the second file ensures both cells exist before the first is clicked, so the
        // later click has a target.
        cell(cells, 1, "1080p");
        click(cells, 0);
        assertPlays(files, "Office Hours", "/vod/file_117111.mp4");
        // A second choice on the same screen must play that file, not the one played first.
        click(cells, 1);
        assertPlays(files, "Office Hours", "/vod/file_117112.mp4");
        files.finish();

        // the same in a movie whose files are its top list
        click(grid, 2);
        MoviesVivaDramaDetailActivity cuts = AppDriver.follow(movies, MoviesVivaDramaDetailActivity.class);
        GridView cutCells = (GridView) cuts.findViewById(R.id.episodes_gridview);
        cell(cutCells, 0, "Theatrical Cut");
        click(cutCells, 0);
        assertPlays(cuts, "Ocean Deep", "/vod/file_1191.mp4");
        click(cutCells, 1);
        assertPlays(cuts, "Ocean Deep", "/vod/file_1192.mp4");
    }

    @Test
    public void leavingAMovieInPartsWhileItsLinkIsAskedForDoesNotCrash() throws Exception {
        click(grid, 5);
        ActivityController<MoviesDramaDetailActivity> parts = AppDriver.open(movies, MoviesDramaDetailActivity.class);
        GridView cells = (GridView) parts.get().findViewById(R.id.episodes_gridview);
        cell(cells, 1, "Episode No 2");
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Throwables from any thread, including the request's background thread, are collected
        // instead of ending the run; the old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Binds a free port but never reads or answers, so any portal call sent there waits until
        // the socket is closed.
        ServerSocket slow = new ServerSocket(0); // a portal that has not answered yet
        String loader = StalkerProtocol.getAjaxLoader();
        StalkerProtocol.setAjaxLoader("http://localhost:" + slow.getLocalPort() + "/stalker_portal/server/load.php");
        try {
            click(cells, 1);
            // Destroys the screen as Back would, while its link request is still outstanding.
            parts.pause().stop().destroy(); // Back
            // Closing the socket makes the pending link request fail only after the screen is
            // destroyed; that late failure must not crash anything.
            slow.close();
            for (long end = System.currentTimeMillis() + 2000; crashes.isEmpty() && System.currentTimeMillis() < end; )
                AppDriver.idle(100);
        } finally {
            // Closing again frees the port even when an earlier step threw before the first close.
            slow.close();
            Thread.setDefaultUncaughtExceptionHandler(handler);
            // The loader is restored in finally so that later tests do not keep calling the closed
            // port.
            StalkerProtocol.setAjaxLoader(loader);
        }
        // Comparing as a string puts any caught throwable into the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void searchBeforeTheCategoriesArriveThenTheirFailureIsShown() throws Exception {
        ServerSocket slow = new ServerSocket(0); // a portal that has not answered yet
        String loader = StalkerProtocol.getAjaxLoader();
        StalkerProtocol.setAjaxLoader("http://localhost:" + slow.getLocalPort() + "/stalker_portal/server/load.php");
        try {
            // Opens a second movies screen from the same home, now pointing at the silent port, so
            // its category request hangs.
            home.findViewById(R.id.movies_layout).performClick();
            final MoviesActivity waiting = AppDriver.follow(home, MoviesActivity.class);
            assertTrue(AppDriver.waitFor(() -> waiting.findViewById(R.id.search_dialog).isShown()));
            ((EditText) waiting.findViewById(R.id.search_et)).setText("night");
            waiting.findViewById(R.id.movie_drama_search_button).performClick();
            // The search was pressed while the categories were pending; their failure must still
            // surface as an error dialog.
            slow.close(); // the category download fails
            assertTrue(AppDriver.waitFor(() -> waiting.errorDialog != null && waiting.errorDialog.isShowing()));
            assertEquals("Error", ((TextView) waiting.errorDialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        } finally {
            slow.close();
            StalkerProtocol.setAjaxLoader(loader);
        }
    }

    /** The activity opens the player with the portal's link for the given path, and it plays. */
    static void assertPlays(final Activity from, String name, String path) {
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Peeking leaves the started intent in place for follow to pick up.
                return shadowOf(from).peekNextStartedActivityForResult() != null;
            }
        }));
        String url = shadowOf(from).peekNextStartedActivityForResult().intent.getStringExtra("url");
        // Only the scheme, the portal's port and the path are checked, not the host; the URL is
        // the failure message.
        assertTrue(url, url.startsWith("http://") && url.endsWith(":" + AppDriver.portal().port() + path));
        final PlayerActivity player = AppDriver.follow(from, PlayerActivity.class);
        assertEquals(name, AppDriver.text(player, R.id.player_name));
        assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the video view reports playback, not merely until the player screen
                // opened.
                return ((IjkVideoView) player.findViewById(R.id.player_video)).isPlaying();
            }
        }));
    }

    /** Waits until the grid, scrolled to the position, shows that movie there. */
    void label(final int pos, String name) {
        final String[] text = new String[1];
        assertTrue(pos + ": " + name, AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int first = grid.getFirstVisiblePosition();
                // Scrolls only when the item is off-screen; the next poll then finds its cell laid
                // out.
                if (pos < first || pos >= first + grid.getChildCount()) grid.setSelection(pos);
                // Child indexes count from the first visible item, not from the adapter's start.
                View v = grid.getChildAt(pos - grid.getFirstVisiblePosition());
                text[0] = ((TextView) v.findViewById(R.id.label)).getText().toString();
                // Also waits for loading to end, so counts and request checks that follow do not
                // race a page still being fetched.
                return text[0].equals(name) && !movies.isGettingMovieList();
            }
        }));
    }

    /** Waits until a detail grid shows that text in the cell. */
    static void cell(final GridView cells, final int pos, final String text) {
        assertTrue(pos + ": " + text, AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The position is used as a child index, so this holds only while the grid is
                // unscrolled and its first child is item 0.
                return ((TextView) cells.getChildAt(pos).findViewById(R.id.episode_tv)).getText().toString().equals(text);
            }
        }));
    }

    static void click(GridView g, int pos) {
        AppDriver.clickItem(g, pos);
    }

    /** How many vod list requests since the test began held both parts. */
    int count(String a, String b) {
        int n = 0;
        for (String r : AppDriver.portal().requests().subList(seen, AppDriver.portal().requests().size()))
            if (r.contains("type=vod&action=get_ordered_list") && r.contains(a) && r.contains(b)) n++;
        return n;
    }
}
