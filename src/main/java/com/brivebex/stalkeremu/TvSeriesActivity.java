/*
 * Shows a browsable catalogue of TV series: a category list beside a grid of series, filled from
 * the portal through StalkerProtocol calls made off the UI thread. Every fetch goes through one
 * queue of DownloadItem requests that is served one at a time: dequeueDownload starts a
 * DownloadMovieList task, and its onPostExecute calls onMovieListDownloaded, which drops the
 * finished request and starts the next one. MovieAdapter reports the server's total item count, so
 * unloaded grid positions show a placeholder and queue a fetch of their page. Loaded data lives in
 * the static ChannelManager lists and the session token in StalkerThread, and the download task
 * and the tune runnable both read and refresh them. Picking a series stores it in ChannelManager
 * and opens the detail screen, while search results collect in one reusable category marked as a
 * search.
 */
package com.brivebex.stalkeremu;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brivebex.stalkeremu.Adapters.CustomArrayAdapter;
import com.brivebex.stalkeremu.Config.Constants;
import com.brivebex.stalkeremu.Models.SeriesCateogory;
import com.brivebex.stalkeremu.Models.SeriesChannel;
import com.brivebex.stalkeremu.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the pin, series and search listener, so dialogs elsewhere report back through
 * onApplyPin, onCancelPin, onSearch and related callbacks.
 */
public class TvSeriesActivity extends Activity implements PinListener, SeriesListener, SearchMovieListener {
    final String TAG = "TvSeriesActivity";
    MovieAdapter adapter;
    SeriesCateogory lastCat;
    /**
     * One reusable category that collects search results. The background task adds to it, so every
     * access locks on the object itself.
     */
    SeriesCateogory movieSearchList = new SeriesCateogory();
    int lastIdx;
    GridView chanList;
    ListView catsList;
    /**
     * The search text, with spaces encoded when it comes from onMainSearch. The download task
     * checks it to choose the search branch.
     */
    String searchedMovie = null;
    ImageButton searchButton;
    LinearLayout searchDialog;
    RelativeLayout mainBack;
    EditText searchET;
    /**
     * When this is set and searchedMovie is null, a search request returns without fetching
     * anything.
     */
    String abcMovie = null;
    /**
     * The task now running, if any. A new dequeue flags the old one as cancelled, and the back key
     * does the same.
     */
    DownloadMovieList currentDownloadTask;
    Thread currentDownloadThread;
    /**
     * True from dequeueDownload until onMovieListDownloaded. While it is set, no second download
     * starts, so requests run one after another.
     */
    boolean gettingMovieList;
    public static final String DATE_FORMAT = "d/M/yyyy";
    Utils checkUtils;
    /**
     * Holds the series waiting for the parental pin until onApplyPin or onCancelPin clears it.
     */
    SeriesChannel waitPinChannel;
    AsyncTuneRunnable asyncTuneThread;
    boolean tabletSize;
    /**
     * Static so it outlives a single instance. It is set in onDestroy so that results arriving
     * late do not touch views, and it is reset at the end of onCreate.
     */
    static boolean destroying;
    /**
     * Raw display size snapped to common panel sizes in onCreate.
     */
    static int displayWidth, displayHeight;
    /**
     * FIFO of pending fetches. The head entry is the one being downloaded and stays in the list
     * until its result arrives.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();
    /**
     * Stays true until the category adapter is installed. Category clicks are ignored while it is
     * true.
     */
    boolean catsListEmpty = true;
    /**
     * Kept so that a second error dialog is not stacked on one that is still showing.
     */
    AlertDialog errorDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before any findViewById call below.
        setContentView(R.layout.activity_tv_series);

        try {
            mainBack = findViewById(R.id.top_relative_layout);
            // Glide delivers the drawable to this target, which puts it on the root layout as the
            // background. While the image loads, or if it fails, the plain settings background
            // colour is shown instead.
            CustomTarget<Drawable> target = new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBack.setBackground(resource);
                }
                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(TvSeriesActivity.this, R.color.colorSettingBackground));
                }
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(TvSeriesActivity.this, R.color.colorSettingBackground));
                }
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            };
            Glide.with(this)
                    .load(R.drawable.test2)
                    .into(target);


        } catch (Exception e) {
            // If anything in setting up the image load throws, the flat background colour is used.
            mainBack.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        checkUtils = new Utils();

        // The isTablet resource picks the window mode. Tablets go fullscreen and hide the action
        // bar, and phones go fullscreen and keep the screen on.
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (tabletSize) {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
            getWindow().getDecorView().setSystemUiVisibility(8);

            ActionBar actionbar = this.getActionBar();
            if (actionbar != null)
                actionbar.hide();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                hideActionBar();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Clears the shared series lists and the category and channel registries, so this screen
        // rebuilds them from fresh downloads.
        ChannelManager.seriesList.clear();
        ChannelManager.seriesCategories.clear();
        SeriesCateogory.clear();
        SeriesChannel.clear();

        searchET = findViewById(R.id.search_et);
        searchButton = findViewById(R.id.movie_drama_search_button);

        searchDialog = findViewById(R.id.search_dialog);
        // Hidden at first. The handler below shows it 1500 ms after creation.
        searchDialog.setVisibility(View.INVISIBLE);

        searchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the search field loses focus, the system bars are hidden again on Lollipop
                // and later.
                if (!hasFocus) {
                    //hide the action bar
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        hideActionBar();
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text only shows a toast. Any other text starts a search in the current
                // category through onMainSearch.
                if(searchET != null && searchET.getText().toString().isEmpty()) {
                    Toast.makeText(TvSeriesActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                } else {
                    onMainSearch(searchET.getText().toString(), null);
                }
            }
        });

        catsList = findViewById(R.id.cat_list);
        chanList = findViewById(R.id.vod_chan_list);

        // Pressing D-pad right on the category list moves focus into the grid.
        catsList.setNextFocusRightId(R.id.vod_chan_list);
        // Five columns on tablets and four on phones. A 560 dpi screen is forced to five further
        // down.
        if (tabletSize) {
            chanList.setNumColumns(5);
        } else {
            chanList.setNumColumns(4);
        }

        DisplayMetrics gm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(gm);
        Log.d(TAG, "metrics density: "+gm.density);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Heights near the common panels snap to them. For example, 1200 becomes 1080 and 700
        // becomes 720, and any other value is kept.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG,"Height: " + displayHeight);
        if ((displayHeight > 1000) && (displayHeight < 1400))
            displayHeight = 1080;
        else if ((displayHeight > 650) && (displayHeight < 800))
            displayHeight = 720;

        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);

        // The same snapping for width. For example, 1900 becomes 1920 and 1300 becomes 1280.
        if ((displayWidth > 1850) && (displayWidth < 2000))
            displayWidth = 1920;
        else if ((displayWidth > 1200) && (displayWidth < 1350))
            displayWidth = 1280;

        getWindowManager().getDefaultDisplay().getMetrics(gm);
        // At DENSITY_560 the grid uses five columns whether or not the device is a tablet.
        if (gm.densityDpi == DisplayMetrics.DENSITY_560) {
            chanList.setNumColumns(5);
        }


        // Points the single grid adapter at the clicked category and asks for its first page,
        // range 0 to 1, when it has fewer items than one page or its total is still 0.
        catsList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0,View arg1, int selPos, long id) {
                if(catsListEmpty == true) 
                    return;
                SeriesCateogory cat = ChannelManager.getSeriesCategories().get(selPos);

                if (adapter == null)
                    adapter = new MovieAdapter(TvSeriesActivity.this);
                adapter.setCategory(cat);
                // The "*" category, unless it is a search, takes its items from ChannelManager's
                // shared series list. Every other category uses its own VOD channel list, and the
                // same two-source rule is used in the grid click, getItem and getView.
                if (((cat.getId().equalsIgnoreCase("*")) && (!cat.isSearch()))) {
                    if (ChannelManager.getSeriesList().size() < cat.getMaxPageItems()) {
                        downloadMovieList(cat, 0, 1);
                    }
                } else {
                    if ( (cat.getTotalItems() == 0) || (cat.getVodChannels().size() < cat.getMaxPageItems())) {
                        downloadMovieList(cat, 0, 1);
                    }
                }
                adapter.notifyDataSetChanged();
                // Setting the adapter again makes the grid rebuild for the new category.
                chanList.setAdapter(adapter);
            }
        });
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Selection does nothing without a connected network except show a toast.
                    if (isNetworkAvailable() == true) {

                        SeriesCateogory cat = adapter.getCategory();
                        SeriesChannel selected = null;

                        if ( (cat.getId().equalsIgnoreCase("*")) && (!cat.isSearch()) ) {
                            // A position beyond the loaded items leaves selected null, so clicking
                            // a "Loading..." cell is ignored.
                            if( ChannelManager.getSeriesList().size() > position )
                                selected = ChannelManager.getSeriesList().get(position);
                        } else {
                            if( cat.getVodChannels().size() > position )
                                selected = cat.getVodChannels().get(position);
                        }
                        if (selected == null)
                            return;
                        // The pick is stored in ChannelManager before the next step. Only a series
                        // with at least one file also records its category and opens
                        // TvSeriesDetailActivity.
                        ChannelManager.setSeriesChannel(selected);
                        if (selected.getHasFiles() > 0) {
                            ChannelManager.setSeriesCat(cat);
                            Log.d(TAG,"onItemClick: drama viva");
                            Intent intent = new Intent(TvSeriesActivity.this, TvSeriesDetailActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(TvSeriesActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure is shown to the user as a toast carrying the exception message.
                    Toast.makeText(TvSeriesActivity.this, "e: "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        // Asking the adapter for the item is enough to queue a download of its
                        // page when the position is not loaded yet, so moving the D-pad highlight
                        // onto placeholders loads them.
                        SeriesChannel m = (SeriesChannel) adapter.getItem(pos);
		    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
	// With no categories known, the category list is fetched (a null category) together with the
	// first page of the first category. Otherwise the cached categories and the "*" category are
	// shown at once.
	if (ChannelManager.getSeriesCategories().isEmpty()) {
            downloadMovieList(null, 0, 1);
        } else {
            catsList.setAdapter(new CustomArrayAdapter(this, ChannelManager.getSeriesCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
            SeriesCateogory firstCat = SeriesCateogory.lookupCategoryByNumber("*");
            if (firstCat != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(firstCat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            }
            // Reuses the download-finished path to refresh the grid and drain the queue.
            onMovieListDownloaded(null);
        }
	destroying= false;

        // Reveals the search bar 1.5 seconds after creation.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchDialog != null)
                    searchDialog.setVisibility(View.VISIBLE);
            }
        }, 1500);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Note that system bars will only be "visible" if none of the
                        // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                                || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            hideActionBar();
                        }
                    }
                });
    }

    /**
     * Only tablets hide the bars, by handing this activity to HomeActivity's static helper.
     */
    public void hideActionBar() {
        if (tabletSize == true) {
            HomeActivity.hideActionBar(this);
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void showProgress() {
    }

    void hideProgress() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The search key is consumed so the system search does not start.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back only sets the cancel flags on the pending tune and the running download. A
            // flagged download still finishes its current pass and reports through onPostExecute.
            // Default handling then runs.
            hideProgress();
            if (asyncTuneThread != null) {
                asyncTuneThread.Cancel();
                asyncTuneThread = null;
            }
            if (currentDownloadTask != null) {
                currentDownloadTask.Cancel();
                currentDownloadTask = null;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void clearMovieSearchList() {
        // Clears the results under the lock so the background task cannot add to the list at the
        // same moment.
        synchronized (movieSearchList) {
            movieSearchList.clearVodChannels();
        }
    }

    /**
     * Called on the background thread with the portal's search results. A null vector is ignored,
     * and censored series are left out.
     */
    private void updateMovieSearchList(Vector<SeriesChannel> channels) {
        if (channels == null)
            return;

        synchronized (movieSearchList) {
            for (SeriesChannel m: channels) {
                if (m.isCensored() == false) {
                    movieSearchList.addVodChannel(m);
                }
            }
        }
    }

    /**
     * Indexed and size reads take the same lock as the background writer.
     */
    private SeriesChannel getMovieSearchList(int idx) {
        synchronized(movieSearchList) {
            return movieSearchList.getVodChannels().get(idx);
        }
    }

    private int sizeMovieSearchList() {
        synchronized (movieSearchList) {
            return (movieSearchList.getVodChannels().size());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req="+requestCode+", res="+resultCode);
        hideProgress();
        // A return with request code 100 while categories are still empty starts the category
        // download again. Every return hides the bars on tablets.
        if ((requestCode == 100) && (ChannelManager.getSeriesCategories().isEmpty())) {
            downloadMovieList(null, 0, 1);
        }
        hideActionBar();
    }

    /**
     * One queued fetch: a category and a start and end page. Equality removes duplicate requests
     * from the queue.
     */
    class DownloadItem {
        public SeriesCateogory cat;
        public int start;
        public int end;

        public DownloadItem(SeriesCateogory c, int s, int e) {
            cat = c;
            start = s;
            end = e;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DownloadItem) {
                DownloadItem di = (DownloadItem) obj;
                // Two category-list requests (null category) always match, whatever their ranges.
                if ((di.cat== null) && (cat == null))
                    return true;
                if ((di.cat == null) || (cat == null))
                    return false;
                if ((di.cat.isSearch() != cat.isSearch()))
                    return false;
                // Otherwise the two must agree on the search flag, the category id ignoring case,
                // start and end. For example, ("*", 1, 2) matches ("*", 1, 2) but not ("*", 0, 1).
                if ((di.cat.getId().equalsIgnoreCase(cat.getId())) &&
                        (di.start == start) && (di.end == end))
                    return true;
            }
            return false;
        }
    }

    /**
     * Called often while rendering, because every placeholder cell on an unloaded page asks for
     * the same page. Comparing against the queue stores each request once, including one equal to
     * the download still running at the head.
     */
    public void downloadMovieList(SeriesCateogory cc, int s, int e) {

        DownloadItem newItem = new DownloadItem(cc, s, e);
        // skip requests that are already queued
        boolean found = false;
        for (DownloadItem cur : downloads) {
            if (cur.equals(newItem)) {
                found = true;
                Log.d("downloads", "found same download item "+s+" "+e);
                break;
            }
        }
        if (found == false)
            downloads.add(newItem);
        // Runs even for a duplicate, so a request that was queued while a download ran can still
        // start.
        dequeueDownload();
    }

    void dequeueDownload() {
        // Starts nothing while another download runs. The head is read but not removed, and
        // onMovieListDownloaded removes it once its result arrives.
        if ((downloads.isEmpty()) || (gettingMovieList == true))
            return;
        DownloadItem item = downloads.get(0);
        gettingMovieList = true;

        if (currentDownloadTask != null)
            currentDownloadTask.Cancel();
        Log.d(TAG, "dequeueDownload: ");
        currentDownloadTask = new DownloadMovieList(this, item.cat, item.start, item.end);
        currentDownloadTask.execute();
        showProgress();
    }

    @Override
    public void onDestroy() {
        // Set before anything else so callbacks that are already posted see it.
        // AsyncTask.cancel(true) keeps onPostExecute from running, so the queue is not advanced
        // after destroy.
        destroying = true;
        if (currentDownloadTask != null)
            currentDownloadTask.cancel(true);
        currentDownloadTask = null;
        if ((currentDownloadThread != null) && (currentDownloadThread.isAlive()))
            currentDownloadThread.stop();
        currentDownloadThread = null;
        super.onDestroy();
    }

    /**
     * Fetches one queued request off the UI thread. The String parameters are unused.
     * onProgressUpdate and onPostExecute run on the UI thread.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {

        TvSeriesActivity context;
        int start, end;
        SeriesCateogory cat;
        boolean canceled;

        /**
         * Sets only the flag that stops further retries. This is separate from AsyncTask.cancel.
         */
        public void Cancel() {
            canceled = true;
        }

        public DownloadMovieList(TvSeriesActivity context, SeriesCateogory cc, int s, int e) {
            super();
            this.context = context;
            start = s;
            end = e;
            cat = cc;
        }

        @Override
        protected String doInBackground(String... params) {
            // Set again here because the same flag gates the refresh in onMoviesListUpdate.
            context.gettingMovieList = true;
            Log.d(TAG, "doInBackground: called movies");

            int retries = 0;

            boolean retry = false;
            // Each pass first re-authenticates when no token exists or a retry was requested. It
            // gets a new bearer token, stores it and loads the profile. A result of 2 on a server
            // that uses credentials tries doAuth and then the profile again, and any other
            // non-zero result ends the task with no data.
            do {
                // a retry after a 403 forces a fresh authentication
                if (retry || (StalkerThread.getAuth() == null)) {
                    String bearer = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(bearer);
                    int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), bearer, context);
                    if ((res == 2) && (StalkerThread.getActiveServer().isCredetialUsed())) {
                        String user = StalkerThread.getActiveServer().getUsername();
                        String pass = StalkerThread.getActiveServer().getPassword();
                        boolean ok = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), bearer, user, pass);
                        if (ok == false)
                            return null;
                        res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), bearer, context);
                        if (res != 0)
                            return null;
                    } else if (res != 0) {
                        return null;
                    }
                }
                // A search sends the query and the end value to the portal and merges the results
                // into movieSearchList. onMainSearch passes an end of 0 and onSearch passes 1. It
                // returns without retrying.
                if ((cat != null) && (cat.isSearch() == true) && (context.searchedMovie != null)) {
                    Vector<SeriesChannel> vec = StalkerProtocol.searchTvSeries(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, context.searchedMovie);
                    context.updateMovieSearchList(vec);
                    return null;
                } else if ((cat != null) && (cat.isSearch() == true) && (context.abcMovie != null)) {
                    return null;
                } else if (cat == null) {
                    // With no category, this fetches the category list.
                    Vector<SeriesCateogory> vec = StalkerProtocol.getTvSeriesCategory(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth());

                    // A 403 triggers a retry with fresh authentication. Because retries is
                    // increased before it is compared with 3, this allows at most three passes in
                    // all.
                    if ((StalkerProtocol.getLastError() == 403) && (++retries < 3))
                        retry = true;
                    else
                        retry = false;
                    // After the categories are stored, publishProgress makes the UI thread install
                    // the category list. Then the loop fetches only the first category's start to
                    // end range into the shared series list and stops.
                    if (vec.isEmpty() == false) {
                        ChannelManager.updateSeriesCategories(vec, TvSeriesActivity.this);
                        publishProgress(params);

                        // only the first category is loaded here
                        for (SeriesCateogory c : vec) {
			    Log.d(TAG, "doInBackground: "+c.getId());
			    Vector<SeriesChannel> vm = StalkerProtocol.getSeriesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), c, start, end);
                            ChannelManager.updateSeriesList(vm);
                            break;
                        }

                    }
                } else {
                    // Only a category whose title is "ALL", ignoring case, copies the returned
                    // page into the shared series list.
                    Vector<SeriesChannel> vm = StalkerProtocol.getSeriesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                    if (cat.getTitle().equalsIgnoreCase("ALL")) {
                        ChannelManager.updateSeriesList(vm);
                    }
                }
            } while ((retry == true) && (canceled == false));
            return null;
        }

        @Override
        protected final void onProgressUpdate(String... progress) {
            // This only happens after a category-list fetch, where cat is null, so
            // onMoviesListUpdate receives null.
            onMoviesListUpdate(cat);
        }

        @Override
        protected final void onPostExecute(String result) {
            // Runs after every pass, including early returns when authentication fails, so the
            // queue always moves on.
            context.onMovieListDownloaded(cat);
        }
    }

    public void onMovieListDownloaded(SeriesCateogory cat) {

        // A result that arrives after destroy is dropped without touching views or the queue.
        if (destroying == true)
            return;
        Log.d(TAG, "onMovieListDownloaded: movies");
        if (adapter == null) {
            Log.d(TAG, "onMovieListDownloaded: if movies");
            // With no adapter yet, the grid shows the category that was passed in, or else the
            // first category name in the list.
            if (cat == null && !ChannelManager.getSeriesCategoriesString().isEmpty())
                cat = SeriesCateogory.lookupCategory(ChannelManager.getSeriesCategoriesString().get(0));
            if (cat != null) {
                Log.d(TAG, "onMovieListDownloaded: comes in else movies "+cat.getChannels().size());
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
            }
        } else {
            Log.d(TAG, "onMovieListDownloaded: else movies");
            if (cat != null) {
                // A finished search moves the grid to the search category, unless it already shows
                // a search.
                if (cat.isSearch() == true) {
                    if (!adapter.getCategory().isSearch())
                        adapter.setCategory(cat);
                }
            }
            adapter.notifyDataSetChanged();
            // Before KitKat the grid is re-attached and the selection restored from the position
            // the adapter last reported in getItemId. Newer versions only redraw.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                int selected = adapter.getLastId();
                chanList.setAdapter(adapter);
                chanList.setSelection(selected);
            } else {
                chanList.invalidate();
            }
        }
        // Removes the request that just finished from the head of the queue and frees the slot,
        // then starts the next request before any error dialog is shown.
        downloads.remove(0);
        gettingMovieList = false;
        hideProgress();
        dequeueDownload();

        // Any non-zero last protocol error shows one dialog, and dismissing it closes the screen.
        // When stalkerProtocolStatus is 1 it says the account expired, and otherwise it points to
        // the network or the server settings.
        if (StalkerProtocol.getLastError() != 0) {
            if ((errorDialog == null) || (errorDialog.isShowing() == false)) {
                if (Constants.stalkerProtocolStatus == 1) {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    try {
                        // Any exception from showing the dialog is swallowed.
                        errorDialog.show();
                    } catch (Exception e) {
                    }
                } else {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Error");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    try {
                        errorDialog.show();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * On the first call the category list is installed. On later calls the grid gets an adapter if
     * it has none yet, or is refreshed while a download is in progress. A null category means the
     * first category in the list.
     */
    public void onMoviesListUpdate(SeriesCateogory cat) {

	if (catsListEmpty) {
            Log.d(TAG, "onMoviesListUpdate: called if");
            catsList.setAdapter(new CustomArrayAdapter(this, ChannelManager.getSeriesCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
        } else {
            Log.d(TAG, "onMoviesListUpdate: called else");
            if (cat == null)
                cat = SeriesCateogory.lookupCategory(ChannelManager.getSeriesCategoriesString().get(0));
            if ((adapter == null) && (cat != null)) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if ((adapter != null) && (gettingMovieList == true)) {
                // Same search switch and refresh rule as in onMovieListDownloaded.
                if (cat.isSearch() == true) {
                    if (!adapter.getCategory().isSearch())
                        adapter.setCategory(cat);
                }
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int selected = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(selected);
                } else {
                    chanList.invalidate();
                }
            }
        }
    }

    /**
     * Resolves a playable URL for a series on a plain thread and then hands it to asyncTune on the
     * UI thread.
     */
    class AsyncTuneRunnable implements Runnable {

        TvSeriesActivity context;
        SeriesChannel ch;
        String streamUrl;
        String cmd;
        boolean canceled;

        public AsyncTuneRunnable(TvSeriesActivity ctx, String cm, SeriesChannel chan) {
            context = ctx;
            cmd = cm;
            ch = chan;
        }

        public void Cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            boolean retry = false;
            streamUrl = "";
            int retries = 0;
            do {
                // a retry after a 403 forces a fresh authentication
                if (retry || (StalkerThread.getAuth() == null)) {
                    String bearer = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(bearer);
                    int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), bearer, context);
                    if ((res == 2) && (StalkerThread.getActiveServer().isCredetialUsed())) {
                        String user = StalkerThread.getActiveServer().getUsername();
                        String pass = StalkerThread.getActiveServer().getPassword();
                        boolean ok = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), bearer, user, pass);
                        if (ok == false)
                            break;
                        res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), bearer, context);
                        if (res != 0)
                            break;
                    } else if (res != 0) {
                        break;
                    }
                }
                // The default path is built from the channel number, for example "/media/12.mpg"
                // for number 12. It is replaced by the series' own stream URL when that URL does
                // not start with http, https, rtmp or rtsp.
                String url = "/media/" + ch.channelNumber() + ".mpg";
                String chStr = ch.getSelectedSerie();
                if (!(ch.streamUrl().startsWith("http://")) &&
                        !(ch.streamUrl().startsWith("https://")) &&
                        !(ch.streamUrl().startsWith("rtmp://")) &&
                        !(ch.streamUrl().startsWith("rtsp://"))) {
                    url = ch.streamUrl();
                }
                // Requests a temporary VOD link for that path and the selected episode.
                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(),
                        StalkerThread.getHost(), StalkerThread.getAuth(), url, chStr, "");
                int ret = StalkerProtocol.getLastError();
                // A 403 allows one fresh-auth retry, since ++retries is 1 and then 2, so there are
                // at most two passes.
                if ((ret == 403) && (++retries < 2))
                    retry = true;
                else
                    retry = false;
            } while ((retry == true) && (canceled == false));

            // A cancelled tune, for example after the back key, posts nothing to the UI.
            if (canceled == true)
                return;
            context.runOnUiThread(new Runnable() {
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }

    public void asyncTune(SeriesChannel ch, String streamUrl) {
        // Any protocol error shows a dialog whose OK button closes the screen. Both status
        // branches show the same text.
        if (StalkerProtocol.getLastError() != 0) {
            if (Constants.stalkerProtocolStatus == 1) {
                AlertDialog alertDialog = new AlertDialog.Builder(TvSeriesActivity.this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Cannot Play at this time. please try later.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(TvSeriesActivity.this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Cannot Play at this time. please try later.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
            return;
        } else {
            // When the temporary link comes back empty, the series' own stream URL is played.
            if ((streamUrl == null) || (streamUrl.isEmpty())) {
                streamUrl = ch.streamUrl();
            }
            Log.d("Quilby", "go to player...");
            openPlayer(streamUrl, ch.getActors(), ch.logoUrl(),
                    ch.channelName(), 0);
        }
    }

    /**
     * Passes the URL, description, logo and name as extras. chIndex is used as the request code,
     * so it returns to onActivityResult with that value, 0 from every call here.
     */
    protected void openPlayer(String chUrl, String descr, String logoUrl,
                              String channelName, int chIndex) {

        Intent intent = new Intent(TvSeriesActivity.this, PlayerActivity.class);
        intent.putExtra("url", chUrl);
        intent.putExtra("description", descr);
        intent.putExtra("logo", logoUrl);
        intent.putExtra("name", channelName);
        startActivityForResult(intent, chIndex);
    }

    @Override
    public void onSearchDone() {

    }

    @Override
    public void onOpenSerie(String name) {

    }

    @Override
    public void onApplyPin(String pin) {
        // The pin is compared with the parental password, ignoring case.
        if (pin.equalsIgnoreCase(StalkerProtocol.getParentPassword())) {
            if (waitPinChannel.useCustomProtocol() == true) {
                showProgress();
                // Custom-protocol series take the last space-separated token of their stream URL
                // as the command and resolve it on a new thread. The early return keeps
                // waitPinChannel set for that path.
                String[] toks = waitPinChannel.streamUrl().split(" ");
                asyncTuneThread = new AsyncTuneRunnable(TvSeriesActivity.this, toks[toks.length-1], waitPinChannel);
                (new Thread(asyncTuneThread)).start();
                return;
            } else {
                String descr = waitPinChannel.getActors();
                openPlayer(waitPinChannel.streamUrl(), descr, waitPinChannel.logoUrl(),
                        waitPinChannel.channelName(), 0);
            }
        }
        // A wrong pin, or a direct open, releases the waiting series.
        waitPinChannel = null;
    }

    @Override
    public void onCancelSerie() {

    }

    @Override
    public void onCancelPin() {
        waitPinChannel = null;
    }

    public void onMainSearch(String searchmovie, String abcMovie) {
        // Spaces are URL-encoded for the request. For example, "a b" becomes "a%20b". Nothing is
        // searched before adapter is set.
        if (adapter == null)
            return;
        searchedMovie = searchmovie.replaceAll(" ", "%20");
        this.abcMovie = abcMovie;
        SeriesCateogory cat = adapter.getCategory();
        clearMovieSearchList();
        // The search category copies the current category's id, title and alias, so a search stays
        // within the category shown and uses range 0 to 0.
        movieSearchList.setIds(cat.getId(), cat.getTitle(), cat.getAlias());
        movieSearchList.setSearch(true);
        downloadMovieList(movieSearchList, 0, 0);
    }

    /**
     * Stores the query as given, without the space encoding that onMainSearch applies. Range 1 to
     * 1 keeps its request distinct in the queue from a main search on the same category.
     */
    @Override
    public void onSearch(String searchmovie, String abc) {
        searchedMovie = searchmovie;
        abcMovie = abc;
        SeriesCateogory cat = adapter.getCategory();
        clearMovieSearchList();
        movieSearchList.setIds(cat.getId(), cat.getTitle(), cat.getAlias());
        movieSearchList.setSearch(true);
        downloadMovieList(movieSearchList, 1, 1);
    }

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    private void searchChannel(String name) {
    }

    /**
     * Turns a d/M/yyyy publish date into a label by counting the days to today. A gap of 0 gives
     * Today, 1 gives Yesterday and 2 to 7 give Last Week. Any other gap, including a negative one,
     * gives the full month name and year, and a date that cannot be parsed gives "month".
     */
    private String getPublishDay(String publishDate) {
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String calendarDate = sdf.format(calendar.getTime());

        long diff = checkUtils.getDaysBetweenDates(publishDate, calendarDate);
        if (diff == 0) {
            return "Today";
        } else if (diff == 1) {
            return "Yesterday";
        } else if ( (diff == 2) || (diff == 3) || (diff == 4) || (diff == 5) || (diff == 6) || (diff == 7) ) {
            return "Last Week";
        } else {
            try {
                String format = "MMMM yyyy";
                SimpleDateFormat formatter = new SimpleDateFormat(format);

                Date date = sdf.parse(publishDate);

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                return formatter.format(cal.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return "month";
        }
    }

    /**
     * Grid adapter for one category at a time. It sizes the grid by the server's total, so rows
     * that are not loaded yet are drawn and fetched on demand.
     */
    class MovieAdapter extends BaseAdapter {
        int lastId;
        SeriesCateogory cat;

        private Context context;
        private LayoutInflater inflater;

        public MovieAdapter(Context context) {
            this.context = context;
            lastId = -1;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCategory(SeriesCateogory c) {
            cat = c;
        }

        public SeriesCateogory getCategory() {
            return cat;
        }

        public int getLastId() {
            return lastId;
        }

        @Override
        public int getCount() {
            // This is the server-side total, not the number loaded, which is why getItem and
            // getView must handle positions beyond the loaded list.
            int count = cat.getTotalItems();
            Log.d(TAG, "getCount() movies "+count);
            return count;
        }

        @Override
        public Object getItem(int index) {

            if (index < 0)
                return null;
            // items not loaded yet trigger a download of their page
            if ( (cat.getId().equalsIgnoreCase("*")) && (!cat.isSearch()) ) {
                // A position that is not loaded queues its page and returns null. For example,
                // with 14 items per page, index 30 is page 2, which queues (cat, 2, 3).
                if ((index >= ChannelManager.getSeriesList().size()) && (index < cat.getTotalItems())) {
                    int page = index / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;
                }
                return ChannelManager.getSeriesList().get(index);
            } else {
                if ((index >= cat.getVodChannels().size()) && (index < cat.getTotalItems())) {
                    int page = index / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;
                }
                return cat.getVodChannels().get(index);
            }
        }

        @Override
        public long getItemId(int idx) {
            // Records the position so the pre-KitKat refresh can restore the selection. On those
            // versions the getItem call also queues the page if it is not loaded.
            lastId = idx;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                SeriesChannel m = (SeriesChannel) getItem(lastId);
            }
            return (idx);
        }

        @Override
        public View getView(final int i, View view, ViewGroup group) {

            // Reuses the recycled cell when one is given, and inflates a new one only when needed.
            if (view == null) {
                view = inflater.inflate(R.layout.category_text_item3, group, false);
            }

            TextView t = view.findViewById(R.id.label);
            TextView mr = view.findViewById(R.id.movie_rating);
            ImageView mrS = view.findViewById(R.id.rating_start);
            TextView pd = view.findViewById(R.id.pub_date);
            ImageView l = view.findViewById(R.id.movie_logo);

            if ( (cat.getId().equalsIgnoreCase("*")) && (!cat.isSearch()) ) {
                // An unloaded cell shows "Loading..." with no date and queues its page, using the
                // same page calculation as getItem.
                if ((i >= ChannelManager.getSeriesList().size()) && (i < cat.getTotalItems())) {
                    int page = i / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    t.setText("Loading...");
                    pd.setText("");
                } else {
                    SeriesChannel ch = ChannelManager.getSeriesList().get(i);
                    t.setText(ch.channelName());
                    mr.setText(ch.getRatingImdb());
                    // The rating and its star are shown only on tablets.
                    if (tabletSize == true) {
                        mr.setVisibility(View.VISIBLE);
                        mrS.setVisibility(View.VISIBLE);
                    } else {
                        mr.setVisibility(View.GONE);
                        mrS.setVisibility(View.GONE);
                    }
                    // The literal text "null" from the portal gets a fixed fallback label. Any
                    // other value is first converted by Utils.getPublishDate and then labelled by
                    // getPublishDay.
                    if ((ch.getPubDate()).equals("null")) {
                        pd.setText("January 1970");
                    } else {
                        pd.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                    }
                    try {
                        // Picasso fits the logo to the view and uses the same placeholder while
                        // loading and on error. Any exception thrown while starting the request is
                        // only logged.
                        Picasso.with(TvSeriesActivity.this).load(ch.logoUrl()).fit().placeholder(R.drawable.placeholderblue1).error(R.drawable.placeholderblue1).into(l);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Same rendering for ordinary and search categories, reading from the category's
                // own VOD list.
                if ((i >= cat.getVodChannels().size()) && (i < cat.getTotalItems())) {
                    int page = i / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    t.setText("Loading...");
                    pd.setText("");
                } else {
                    SeriesChannel ch = cat.getVodChannels().get(i);
                    t.setText(ch.channelName());
                    mr.setText(ch.getRatingImdb());
                    if (tabletSize == true) {
                        mr.setVisibility(View.VISIBLE);
                        mrS.setVisibility(View.VISIBLE);
                    } else {
                        mr.setVisibility(View.GONE);
                        mrS.setVisibility(View.GONE);
                    }
                    // The same "null" text check and date label as for the shared list.
                    if (ch.getPubDate().equals("null")) {
                        pd.setText("January 1970");
                    } else {
                        pd.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                    }
                    try {
                        Picasso.with(TvSeriesActivity.this).load(ch.logoUrl()).fit().placeholder(R.drawable.placeholderblue1).error(R.drawable.placeholderblue1).into(l);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return view;
        }

    }
}
