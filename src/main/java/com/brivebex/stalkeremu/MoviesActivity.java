/*
 * Shows a video-on-demand browser: a category list whose focus moves right into a grid of movie
 * tiles, filled with pages fetched from the portal by a background task. Requests go into the
 * downloads queue, and dequeueDownload runs them one at a time behind the gettingMovieList flag.
 * Each finished task calls onMovieListDownloaded, which removes the head request, refreshes the
 * grid and starts the next one. MovieAdapter draws from ChannelManager's shared movie list for the
 * "*" category and from the category's own channel list otherwise, and requests any missing page
 * as cells are drawn or selected. A tapped tile opens a detail or single-movie screen, while PIN
 * entry and tuning resolve a stream URL on a worker thread before openPlayer starts
 * PlayerActivity.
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
import com.brivebex.stalkeremu.Models.VodCategory;
import com.brivebex.stalkeremu.Models.VodChannel;
import com.brivebex.stalkeremu.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MoviesActivity extends Activity implements PinListener, SeriesListener {
    /**
     * Pattern used by getPublishDay both to format today's date and to parse a movie's publish
     * date, so both sides of the day difference share one format.
     */
    public static final String DATE_FORMAT = "d/M/yyyy";
    public static boolean ifChildEpisode = false;
    public static String childEpisodeNum = "";
    /**
     * Static, so it is shared by every instance. onDestroy sets it and the end of onCreate clears
     * it again. While it is set, onMovieListDownloaded returns at once, so a task that finishes
     * late does not touch a torn-down screen.
     */
    static boolean destroying = false;
    final String TAG = "MoviesActivity";
    /**
     * The internal boolean recording what state we're in.
     */
    boolean gettingMovieList;
    ListView catsList;
    GridView chanList;
    MovieAdapter adapter;
    int lastIdx;
    VodCategory lastCat;
    DownloadMovieList currentDownloadTask;
    Thread currentDownloadThread;
    /**
     * Handle to the running tune worker; the back key cancels it through its flag.
     */
    AsyncTuneRunnable asyncTuneThread;
    VodChannel waitSeriesChannel;
    /**
     * Channel waiting for a parental PIN; onApplyPin reads it, and onApplyPin and onCancelPin
     * clear it.
     */
    VodChannel waitPinChannel;
    RelativeLayout mainBack;
    ImageButton searchButton;
    LinearLayout searchDialog;
    EditText searchET;
    private int lastExpandedPosition = -1;
    boolean tabletSize;
    List<String> seriesListIs = new ArrayList<String>();
    Utils checkUtils;
    /**
     * Set by onMainSearch with spaces turned into %20. When it is non-null, a search download
     * calls searchVod and takes precedence over abcMovie.
     */
    String searchedMovie = null;
    String abcMovie = null;
    /**
     * One category object reused for every search. The background task appends to it while the UI
     * thread reads it, so each access locks on the object itself.
     */
    VodCategory movieSearchList = new VodCategory();
    /**
     * FIFO queue of page requests. The head stays in the list while its task runs and is removed
     * only in onMovieListDownloaded, so it still counts in duplicate checks.
     */
    List<DownloadItem> downloads = new ArrayList<>();
    /**
     * Stays true until the category list has an adapter; category clicks are ignored before that.
     */
    boolean catsListEmpty = true;
    /**
     * Kept so that a later failure does not stack a second dialog over one that is already
     * showing.
     */
    AlertDialog errorDialog = null;

    /**
     * Raw screen size in pixels, snapped to nominal values in onCreate; static, so it is shared by
     * every instance.
     */
    static int displayHeight;
    static int displayWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);

        // Glide loads the background drawable asynchronously; while it loads or if it fails, a
        // plain setting color is used instead.
        try {
            mainBack = findViewById(R.id.top_relative_layout);
            Glide
                    .with(this)
                    .load(R.drawable.test2)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            mainBack.setBackground(resource);
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(MoviesActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(MoviesActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });

        } catch (Exception e) {
            // If setting up the image load throws, the plain background color is applied directly.
            mainBack.setBackgroundColor(ContextCompat.getColor(MoviesActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        checkUtils = new Utils();

        // This resource flag selects tablet behaviour: a hidden action bar, five grid columns and
        // visible ratings on tiles. Other devices keep the screen on, use four columns and hide
        // ratings.
        tabletSize = getResources().getBoolean(R.bool.isTablet);

        if (tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);

            ActionBar ab = getActionBar();
            if (ab != null) ab.hide();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                HomeActivity.hideActionBar(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Empties the shared movie and category caches and the VodCategory and VodChannel
        // class-level state before anything is fetched, so data from an earlier visit is not
        // shown.
        ChannelManager.movieList.clear();
        ChannelManager.vodCategories.clear();
        VodCategory.clear();
        VodChannel.clear();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        searchET = findViewById(R.id.search_et);
        searchButton = findViewById(R.id.movie_drama_search_button);
        searchDialog = findViewById(R.id.search_dialog);
        // The search bar stays invisible until the delayed post further down shows it, 1500 ms
        // after creation.
        searchDialog.setVisibility(View.INVISIBLE);

        // When the search field loses focus on Lollipop or later, the action bar is hidden again.
        searchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        HomeActivity.hideActionBar(MoviesActivity.this);
                }
            }
        });

        // Empty text only shows a toast. Otherwise onMainSearch runs with abc null, so the
        // download takes the searchVod path.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchET != null && searchET.getText().toString().isEmpty()) {
                    Toast.makeText(MoviesActivity.this, "no text found to search", Toast.LENGTH_SHORT).show();
                } else {
                    onMainSearch(searchET.getText().toString(), null);
                }
            }
        });

        catsList = findViewById(R.id.cat_list);
        chanList = findViewById(R.id.vod_chan_list);

        // D-pad focus links: right from the categories into the grid, left back again, and up from
        // the categories into the search field.
        catsList.setNextFocusRightId(R.id.vod_chan_list);
        chanList.setNextFocusLeftId(R.id.cat_list);

        catsList.setNextFocusUpId(R.id.search_et);

        if (tabletSize) chanList.setNumColumns(5);
        else chanList.setNumColumns(4);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: " + metrics.density);

        // The raw pixel height is snapped to a nominal value. Anything strictly between 1000 and
        // 1400 becomes 1080 (1200 -> 1080), anything between 650 and 800 becomes 720, and other
        // heights stay as measured.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);

        if (displayHeight > 1000 && displayHeight < 1400)
            displayHeight = 1080;
        else if (displayHeight > 650 && displayHeight < 800)
            displayHeight = 720;

        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);

        // The width is snapped the same way: 1900 -> 1920 and 1300 -> 1280, while for example 1440
        // stays 1440.
        if (displayWidth > 1850 && displayWidth < 2000)
            displayWidth = 1920;
        else if (displayWidth > 1200 && displayWidth < 1350)
            displayWidth = 1280;

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A DENSITY_560 screen gets five columns whatever tabletSize decided above.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_560)
            chanList.setNumColumns(5);

        // Position indexes ChannelManager.getVodCategories(), so that list has to be in the same
        // order as the names CustomArrayAdapter shows. The first page is requested only when it
        // looks incomplete. For "*", that means the shared list holds fewer than one page. For
        // other categories, it means the total is still 0 or fewer than maxPageItems channels are
        // loaded: with 14 per page and 10 loaded, page 0 is fetched.
        catsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                if (catsListEmpty) return;
                VodCategory cat = ChannelManager.getVodCategories().get(position);

                if (adapter == null) adapter = new MovieAdapter(MoviesActivity.this);
                adapter.setCategory(cat);

                if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                    if (ChannelManager.getMovieList().size() < cat.getMaxPageItems())
                        downloadMovieList(cat, 0, 1);
                } else if (cat.getTotalItems() == 0 || cat.getVodChannels().size() < cat.getMaxPageItems())
                    downloadMovieList(cat, 0, 1);

                // Setting the adapter again on the grid makes it redraw the new category from the
                // top.
                adapter.notifyDataSetChanged();
                chanList.setAdapter(adapter);
            }
        });

        // Checks the network first. The tapped position is then resolved against the same list the
        // adapter draws from, so a cell whose page has not arrived yet resolves to no channel and
        // the tap does nothing.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    if (!isNetworkAvailable()) {
                        Toast.makeText(MoviesActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    VodCategory cat = adapter.getCategory();
                    VodChannel chan = null;
                    if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                        if (ChannelManager.getMovieList().size() > position)
                            chan = ChannelManager.getMovieList().get(position);
                    } else {
                        if (cat.getVodChannels().size() > position)
                            chan = cat.getVodChannels().get(position);
                    }

                    if (chan == null) return;
                    // The selection is stored in ChannelManager before any detail screen is
                    // started.
                    ChannelManager.setVodChannel(chan);

                    // Checked in order: a channel with files opens the Viva drama screen, which
                    // also gets the category. Otherwise a non-empty series list opens the drama
                    // detail screen, and anything else opens the single-movie screen.
                    if(chan.getHasFiles()>0){
                        ChannelManager.setVodCat(cat);
                        Log.d(TAG, "onItemClick: drama viva");
                        Intent i = new Intent(MoviesActivity.this, MoviesVivaDramaDetailActivity.class);
                        startActivity(i);
                        return;
                    }
                    if (chan.getSeries()!=null && chan.getSeries().size() > 0) {
                        Log.d(TAG, "onItemClick: drama detail");
                        Intent i = new Intent(MoviesActivity.this, MoviesDramaDetailActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(MoviesActivity.this, MoviesSingleActivity.class);
                        startActivity(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while routing is shown to the user as a toast with the exception
                    // message.
                    Toast.makeText(MoviesActivity.this, "e: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Registered only on KitKat and later; earlier versions get the same page loading from
            // getItemId calling getItem.
            chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // getItem queues the page download when the item is not loaded yet
                        VodChannel channel = (VodChannel) adapter.getItem(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // With no cached categories, a null-category download fetches the category list and the
        // first category's movies. Otherwise the lists are rebuilt from the cache, the "*"
        // category is shown, and the download-complete handler is called directly to refresh the
        // grid.
        if (ChannelManager.getVodCategories().isEmpty()) downloadMovieList(null, 0, 1);
        else {
            catsList.setAdapter(new CustomArrayAdapter(this, ChannelManager.getVodCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;

            VodCategory cat = VodCategory.lookupCategoryByNumber("*");
            if (cat != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            }

            onMovieListDownloaded(null);
        }

        // Reset here because the flag is static and a previous instance may have left it set.
        destroying = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchDialog != null)
                    searchDialog.setVisibility(View.VISIBLE);
            }
        }, 1500);

        // Whenever the fullscreen or hide-navigation flag is cleared (for example when system bars
        // reappear), tablets hide the action bar again after 2000 ms.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                        || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (tabletSize)
                                HomeActivity.hideActionBar(MoviesActivity.this);
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Returns true only when there is an active network that reports itself connected; no active
     * network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    void showProgress() {
    }

    void hideProgress() {
    }

    /**
     * The search key is consumed. The back key cancels the tune worker and the download task, then
     * falls through to the default handling. Cancel only sets a flag that the workers check
     * between retry passes, so a request already in flight still completes.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
            return true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
        synchronized (movieSearchList) {
            movieSearchList.clearVodChannels();
        }
    }

    /**
     * Runs on the download task's thread. A null result is ignored, censored channels are dropped,
     * and the rest are appended in the order received.
     */
    private void updateMovieSearchList(Vector<VodChannel> vodChannels) {
        if (vodChannels == null) return;
        synchronized (movieSearchList) {
            for (VodChannel channel : vodChannels) {
                if (!channel.isCensored())
                    movieSearchList.addVodChannel(channel);
            }
        }
    }

    private VodChannel getMovieSearchList(int n) {
        synchronized (movieSearchList) {
            return movieSearchList.getVodChannels().get(n);
        }
    }

    private int sizeMovieSearchList() {
        synchronized (movieSearchList) {
            return movieSearchList.getVodChannels().size();
        }
    }

    /**
     * For request code 100, categories are fetched again if the cache is empty. Tablets hide the
     * action bar on every return.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);
        hideProgress();

        if (requestCode == 100) {
            if (ChannelManager.getVodCategories().isEmpty()) downloadMovieList(null, 0, 1);
        }

        if (tabletSize)
            HomeActivity.hideActionBar(this);
    }

    /**
     * Appends the request only if no equal DownloadItem is already queued, including the running
     * head. For example, drawing cells 20 to 27 with 14 items per page calls this eight times with
     * page 1 to 2, but only one item is queued. dequeueDownload is then tried whether or not the
     * item was new.
     */
    public void downloadMovieList(VodCategory cat, int start, int end) {
        DownloadItem item = new DownloadItem(cat, start, end);

        boolean foundDownloadItem = false;

        for (DownloadItem downloadItem : downloads) {
            if (downloadItem.equals(item)) {
                foundDownloadItem = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }

        if (!foundDownloadItem)
            downloads.add(item);

        dequeueDownload();
    }

    /**
     * Does nothing if the queue is empty or a task is running. The head is not removed here;
     * onMovieListDownloaded removes it when its task ends. Cancelling the previous task only sets
     * its flag.
     */
    void dequeueDownload() {
        if (downloads.isEmpty() || gettingMovieList)
            return;

        DownloadItem item = downloads.get(0);
        gettingMovieList = true;

        if (currentDownloadTask != null) currentDownloadTask.Cancel();

        Log.d(TAG, "dequeueDownload: ");
        currentDownloadTask = new DownloadMovieList(this, item.cat, item.start, item.end);
        currentDownloadTask.execute();
        showProgress();
    }

    /**
     * cancel(true) asks the AsyncTask to interrupt its thread; a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so the grid is not updated afterwards.
     */
    @Override
    public void onDestroy() {
        destroying = true;
        if (currentDownloadTask != null) currentDownloadTask.cancel(true);

        currentDownloadTask = null;

        if (currentDownloadThread != null && currentDownloadThread.isAlive())
            currentDownloadThread.stop();
        currentDownloadThread = null;

        super.onDestroy();
    }

    /**
     * Called on the UI thread by each task's onPostExecute, and once by onCreate when categories
     * are already cached. Without an adapter it builds one for the given or first category.
     * Otherwise it refreshes the grid, switching to the search category only when a search
     * finished and the grid is not already showing one.
     */
    public void onMovieListDownloaded(VodCategory cat) {
        if (destroying) return;
        try {
            Log.d(TAG, "onMovieListDownloaded: movies");

            if (adapter == null) {
                Log.d(TAG, "onMovieListDownloaded: if movies");
                // With no category given, the first entry of the category list is shown, if any
                // came.
                if (cat == null && !ChannelManager.getVodCategoriesString().isEmpty()) {
                    cat = VodCategory.lookupCategory(ChannelManager.getVodCategoriesString().get(0));
                }
                if (cat != null) {
                    Log.d(TAG, "onMovieListDownloaded: comes in else movies " + cat.getChannels().size());
                    adapter = new MovieAdapter(this);
                    adapter.setCategory(cat);
                    chanList.setAdapter(adapter);
                }
            } else {
                Log.d(TAG, "onMovieListDownloaded: else movies");
                if(cat!=null && cat.isSearch() && !this.adapter.getCategory().isSearch())
                    adapter.setCategory(cat);

                adapter.notifyDataSetChanged();
                // Before KitKat the adapter is set again and the selection restored to the last
                // index getItemId recorded, because setting the adapter resets the position.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastIdx = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastIdx);
                } else chanList.invalidate();
            }

            // Removing the head has to come before dequeueDownload, which always starts
            // downloads.get(0). This also runs when the request failed, so the queue keeps moving
            // even while an error dialog is shown.
            downloads.remove(0);
            gettingMovieList = false;
            hideProgress();

            dequeueDownload();

            // A dialog appears only when the last protocol error is non-zero and none is already
            // showing. Status 1 gives the account-expired text and other statuses the connection
            // text. Dismissing either one finishes the activity.
            if (StalkerProtocol.getLastError() == 0) {
            } else if (errorDialog != null && errorDialog.isShowing()) {
            } else {
                if (Constants.stalkerProtocolStatus == 1) {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\n"
                            + "OR \nExit dialog and go to servers option. and connect to your server again.");

                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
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
                } else {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Error");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\n"
                            + "OR \nExit dialog and go to servers option. and connect to your server again.");

                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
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
                }

                try {
                    errorDialog.show();
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached through publishProgress, right after the category list is stored and before the
     * first category's movies arrive. The first call only fills the category list. Later calls
     * create the grid adapter for the given or first category, or refresh it while a download is
     * running; a null category means the first entry.
     */
    public void onMoviesListUpdate(VodCategory cat) {
        if (catsListEmpty) {
            Log.d(TAG, "onMoviesListUpdate: called if");
            catsList.setAdapter(new CustomArrayAdapter(this, ChannelManager.getVodCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
        } else {
            Log.d(TAG, "onMoviesListUpdate: called else");
            if (cat == null) {
                cat = VodCategory.lookupCategory(ChannelManager.getVodCategoriesString().get(0));
            }
            if (adapter == null && cat != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                if(cat.isSearch() && !this.adapter.getCategory().isSearch())
                    adapter.setCategory(cat);

                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastIdx = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastIdx);
                } else chanList.invalidate();
            }
        }
    }

    /**
     * Runs one queued request off the UI thread. A null category fetches all categories plus the
     * first category's movies. A search category fills movieSearchList, and any other category
     * fetches the pages from start to end.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        boolean canceled;
        MoviesActivity context;
        int start;
        int end;
        VodCategory cat;

        /**
         * Only sets a flag; the retry loop checks it before starting another pass.
         */
        public void Cancel() {
            canceled = true;
        }

        public DownloadMovieList(MoviesActivity context, VodCategory cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        /**
         * On each pass it first re-authenticates when reload is set or no token exists: it gets a
         * bearer token, then the profiles. When getProfiles returns 2 and the active server uses
         * credentials, it logs in and reads the profiles again, which must then return 0. Any
         * failure returns null, and onPostExecute still runs, so the queue advances.
         */
        @Override
        protected String doInBackground(String... params) {
            context.gettingMovieList = true;
            Log.d(TAG, "doInBackground: called movies");

            // reload is set after a 403 and forces a new authentication on the next pass
            boolean reload = false;
            // Only the category path sets reload. A 403 gives at most three passes: reload_cnt
            // becomes 1 and 2 with reload true, then 3 stops the loop.
            int reload_cnt = 0;
            do {
                if (reload || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);

                    int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (profileStatus == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword())) {
                            return null;
                        } else {
                            profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                            if (profileStatus != 0) return null;
                        }
                    } else if (profileStatus != 0) return null;
                }

                // searchedMovie takes precedence over abcMovie. Both send end as the page, which
                // is 0 for requests from onMainSearch.
                if (cat != null && cat.isSearch() && context.searchedMovie != null) {
                    Vector<VodChannel> channels = StalkerProtocol.searchVod(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, context.searchedMovie);
                    context.updateMovieSearchList(channels);
                    return null;
                } else if (cat != null && cat.isSearch() && context.abcMovie != null) {
                    Vector<VodChannel> channels = StalkerProtocol.pickVod(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, context.abcMovie);
                    context.updateMovieSearchList(channels);
                    return null;
                } else if (cat == null) {
                    Vector<VodCategory> vodCategories = StalkerProtocol.getVodCategory(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth());
                    reload = StalkerProtocol.getLastError() == 403 && ++reload_cnt < 3;

                    if (!vodCategories.isEmpty()) {
                        ChannelManager.updateVodCategories(vodCategories, MoviesActivity.this);
                        // Lets the UI thread build the category list before the first category's
                        // movies are fetched.
                        publishProgress(params);

                        // only the first category's movies are loaded here
                        for (VodCategory cat : vodCategories) {
                            Log.d(TAG, "doInBackground: " + cat.getId());

                            Vector<VodChannel> movies = StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(),
                                    StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);

                            ChannelManager.updateMovieList(movies);

                            break;
                        }
                    }
                } else {
                    Vector<VodChannel> movies = StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);

                    // The fetched page goes into the shared movie list only when the title is ALL
                    // (case-insensitive).
                    if (cat.getTitle().equalsIgnoreCase("ALL")) {
                        ChannelManager.updateMovieList(movies);
                    }
                }
            } while (reload && !canceled);

            return null;
        }

        @Override
        protected final void onProgressUpdate(String... values) {
            // Runs on the UI thread with the task's category, which is null for the category load.
            onMoviesListUpdate(cat);
        }

        /**
         * Runs on the UI thread after doInBackground, including its early null returns, so the
         * queue head is always removed unless the task was cancelled.
         */
        protected final void onPostExecute(String result) {
            context.onMovieListDownloaded(cat);
        }
    }

    @Override
    public void onOpenSerie(String seqString) {
    }

    @Override
    public void onCancelSerie() {
    }

    /**
     * The PIN is compared case-insensitively with the parent password; a wrong PIN only clears the
     * waiting channel. For a custom protocol, the last space-separated token of the stream URL is
     * kept ("a b c" -> "c"), and tuning moves to a worker thread. That return skips the clearing
     * below, so waitPinChannel stays set.
     */
    @Override
    public void onApplyPin(String pin) {
        if (pin.equalsIgnoreCase(StalkerProtocol.getParentPassword())) {
            if (waitPinChannel.useCustomProtocol()) {
                showProgress();
                String cmd = waitPinChannel.streamUrl();
                String[] spl = cmd.split(" ");
                cmd = spl[spl.length - 1];

                asyncTuneThread = new AsyncTuneRunnable(this, cmd, waitPinChannel);
                Thread thread = new Thread(asyncTuneThread);
                thread.start();

                return;
            }

            // Channels without a custom protocol go straight to the player with their stored URL
            // and request code 0.
            openPlayer(waitPinChannel.streamUrl(), waitPinChannel.getActors(), waitPinChannel.logoUrl(), waitPinChannel.channelName(), 0);
        }

        waitPinChannel = null;
    }

    @Override
    public void onCancelPin() {
        waitPinChannel = null;
    }

    /**
     * Resolves a temporary playback URL off the UI thread, then posts asyncTune back to the UI
     * thread with the result.
     */
    class AsyncTuneRunnable implements Runnable {
        boolean canceled;
        MoviesActivity context;
        String cmd;
        String streamUrl;
        VodChannel channel;

        public AsyncTuneRunnable(MoviesActivity context, String cmd, VodChannel channel) {
            this.context = context;
            this.cmd = cmd;
            this.channel = channel;
        }

        public void Cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            // Starts empty, so that if authentication breaks out early, asyncTune falls back to
            // the channel's stored URL, provided no protocol error was recorded.
            streamUrl = "";

            // reload is set after a 403 and forces a new authentication on the next pass
            boolean reload = false;
            // A 403 gives at most two passes here: reload_cnt becomes 1 (retry), then 2 stops the
            // loop.
            int reload_cnt = 0;
            do {
                if (reload || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);

                    int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (profileStatus == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword())) {
                            // A failed login leaves the loop with no URL, but the result is still
                            // posted unless the worker was cancelled.
                            break;
                        }
                        if (StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0)
                            break;
                    } else if (profileStatus != 0)
                        break;
                }

                // By default the media path is built from the channel number, so channel 42 gives
                // "/media/42.mpg". A stream URL that is not http, https, rtmp or rtsp is sent as
                // the media path itself.
                String media = "/media/" + channel.channelNumber() + ".mpg";
                String series = channel.getSelectedSerie();
                if (!channel.streamUrl().startsWith("http://")
                        && !channel.streamUrl().startsWith("https://")
                        && !channel.streamUrl().startsWith("rtmp://")
                        && !channel.streamUrl().startsWith("rtsp://"))
                    media = channel.streamUrl();
                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), media, series, "");
                reload = StalkerProtocol.getLastError() == 403 && ++reload_cnt < 2;
            } while (reload && !canceled);

            // A cancelled tune never posts to the UI, so the player does not open after the back
            // key.
            if (canceled) return;

            context.runOnUiThread(new Runnable() {
                public void run() {
                    context.asyncTune(channel, streamUrl);
                }
            });
        }
    }

    /**
     * Any non-zero last protocol error shows a "cannot play" dialog and returns; unlike the list
     * error dialog, dismissing it leaves the activity open. Otherwise a non-empty resolved URL
     * replaces the channel's stored one.
     */
    public void asyncTune(VodChannel c, String url) {
        if (StalkerProtocol.getLastError() != 0) {
            if (Constants.stalkerProtocolStatus == 1) {
                AlertDialog errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Error");
                errorDialog.setMessage("Cannot Play at this time. please try later.");
                errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                try {
                    errorDialog.show();
                } catch (Exception e) {

                }
            } else {
                AlertDialog errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Error");
                errorDialog.setMessage("Cannot Play at this time. please try later.");
                errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                try {
                    errorDialog.show();
                } catch (Exception e) {

                }
            }

            return;
        }
        String streamUrl = c.streamUrl();
        if (url != null && !url.isEmpty()) streamUrl = url;
        Log.d("Bala", "go to player...");
        openPlayer(streamUrl, c.getActors(), c.logoUrl(), c.channelName(), 0);
    }

    /**
     * Drives the movie grid. The count is the category's server-side total rather than the number
     * loaded, so cells whose page has not arrived yet exist and request that page when drawn or
     * selected.
     */
    class MovieAdapter extends BaseAdapter {
        /**
         * Last index passed to getItemId; before KitKat it restores the selection after the
         * adapter is set again.
         */
        int lastId = -1;
        VodCategory cat;
        private LayoutInflater inflater;
        private Context context;

        public MovieAdapter(Context ctx) {
            context = ctx;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCategory(VodCategory cat) {
            this.cat = cat;
        }

        public VodCategory getCategory() {
            return cat;
        }

        public int getLastId() {
            return lastId;
        }

        /**
         * setCategory must be called before the grid uses the adapter, since the count comes
         * straight from the category.
         */
        @Override
        public int getCount() {
            int count = 0;
            count = cat.getTotalItems();

            Log.d(TAG, "getCount() movies " + count);
            return count;
        }

        /**
         * Loaded positions return their channel. A position inside the total whose page has not
         * arrived queues that page and returns null. For example, with 14 per page, 20 loaded and
         * 100 total, position 30 queues page 2 to 3.
         */
        @Override
        public Object getItem(int pos) {
            if (pos < 0) return null;

            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                if (pos < ChannelManager.getMovieList().size() || pos >= cat.getTotalItems())
                    return ChannelManager.getMovieList().get(pos);
                else {
                    int i = pos / cat.getMaxPageItems();
                    downloadMovieList(cat, i, i + 1);
                }
            } else {
                if (pos < cat.getVodChannels().size() || pos >= cat.getTotalItems())
                    return cat.getVodChannels().get(pos);
                else {
                    int i = pos / cat.getMaxPageItems();
                    downloadMovieList(cat, i, i + 1);
                }
            }

            return null;
        }

        /**
         * Before KitKat the grid has no selection listener, so this call goes through getItem to
         * load pages as the selection moves.
         */
        @Override
        public long getItemId(int idx) {
            lastId = idx;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                VodChannel vodChannel = (VodChannel) getItem(lastId);
            }
            return idx;
        }

        /**
         * Reuses the recycled view when there is one. A cell whose page has not arrived queues the
         * page, blanks the label and returns. Loaded cells show the name, the rating (visible only
         * on tablets), the publish date and a poster.
         */
        @Override
        public View getView(int idx, View view, ViewGroup parent) {
            if (view == null)
                view = inflater.inflate(R.layout.category_text_item3, parent, false);

            TextView labelView = view.findViewById(R.id.label);
            TextView movieRating = view.findViewById(R.id.movie_rating);
            ImageView ratinStar = view.findViewById(R.id.rating_start);
            TextView pubDateTextView = view.findViewById(R.id.pub_date);
            ImageView logoImage = view.findViewById(R.id.movie_logo);

            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                if (idx >= ChannelManager.getMovieList().size() && idx < cat.getTotalItems()) {
                    int i = idx / cat.getMaxPageItems();
                    downloadMovieList(cat, i, i + 1);
                    labelView.setText("");
                    return view;
                }
                VodChannel vodChannel = ChannelManager.getMovieList().get(idx);
                labelView.setText(vodChannel.channelName());
                movieRating.setText(vodChannel.getRatingImdb());
                if(tabletSize) {
                    movieRating.setVisibility(View.VISIBLE);
                    ratinStar.setVisibility(View.VISIBLE);
                } else {
                    movieRating.setVisibility(View.GONE);
                    ratinStar.setVisibility(View.GONE);
                }

                // The literal string "null" stands for no date and shows as January 1970; any
                // other value goes through getPublishDate and getPublishDay.
                if (vodChannel.getPubDate().equals("null"))
                    pubDateTextView.setText("January 1970");
                else
                    pubDateTextView.setText(getPublishDay(checkUtils.getPublishDate(vodChannel.getPubDate())));

                try {
                    // Picasso loads and fits the poster, showing the placeholder while loading and
                    // on error.
                    Picasso.with(MoviesActivity.this)
                            .load(vodChannel.logoUrl())
                            .fit()
                            .placeholder(R.drawable.placeholderblue1)
                            .error(R.drawable.placeholderblue1)
                            .into(logoImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (idx >= cat.getVodChannels().size() && idx < cat.getTotalItems()) {
                    int i = idx / cat.getMaxPageItems();
                    downloadMovieList(cat, i, i + 1);
                    labelView.setText("");
                    return view;
                }

                VodChannel vodChannel = cat.getVodChannels().get(idx);
                labelView.setText(vodChannel.channelName());

                movieRating.setText(vodChannel.getRatingImdb());
                if(tabletSize) {
                    movieRating.setVisibility(View.VISIBLE);
                    ratinStar.setVisibility(View.VISIBLE);
                } else {
                    movieRating.setVisibility(View.GONE);
                    ratinStar.setVisibility(View.GONE);
                }

                if (vodChannel.getPubDate().equals("null"))
                    pubDateTextView.setText("January 1970");
                else
                    pubDateTextView.setText(getPublishDay(checkUtils.getPublishDate(vodChannel.getPubDate())));

                try {
                    Picasso.with(MoviesActivity.this)
                            .load(vodChannel.logoUrl())
                            .fit()
                            .placeholder(R.drawable.placeholderblue1)
                            .error(R.drawable.placeholderblue1)
                            .into(logoImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return view;
        }
    }

    /**
     * Counts the days from the publish date up to today: 0 gives Today, 1 gives Yesterday, and 2
     * to 7 give Last Week. Any other count, including negative ones, gives the full month name and
     * year; if parsing fails, the word month is returned.
     */
    private String getPublishDay(String pubDate) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String maxDate = sdf.format(calendar.getTime());
        long days = checkUtils.getDaysBetweenDates(pubDate, maxDate);
        if (days == 0) {
            return "Today";
        } else if (days == 1) {
            return "Yesterday";
        } else if (days == 2 || days == 3 || days == 4 || days == 5 || days == 6 || days == 7) {
            return "Last Week";
        } else
            try {
                SimpleDateFormat ndf = new SimpleDateFormat("MMMM yyyy");
                Date dates = sdf.parse(pubDate);
                Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(dates);

                return ndf.format(dateCal.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        return "month";
    }

    /**
     * Key for a queued page request.
     */
    class DownloadItem {
        public VodCategory cat;
        public int start;
        public int end;

        public DownloadItem(VodCategory cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem i = (DownloadItem) o;

                if (i.cat == null && cat == null) {
                    return true;
                } else if (i.cat != null && cat != null) {
                    if (i.cat.isSearch() != cat.isSearch())
                        return false;
                } else {
                    return false;
                }

                return (i.cat.getId().equalsIgnoreCase(cat.getId())
                        && i.start == start && i.end == end);
            }
            return false;
        }
    }

    /**
     * Starts PlayerActivity with the URL, the actors as description, the logo and the name.
     * Callers here pass request code 0, and onActivityResult reacts only to 100.
     */
    protected void openPlayer(String url, String description, String logo, String name, int requestCode) {
        Intent i = new Intent(MoviesActivity.this, PlayerActivity.class);

        i.putExtra("url", url);
        i.putExtra("description", description);
        i.putExtra("logo", logo);
        i.putExtra("name", name);

        startActivityForResult(i, requestCode);
    }

    /**
     * Starts a search within the currently shown category. Spaces are sent as %20; for example,
     * "star wars" becomes "star%20wars". The shared movieSearchList is emptied and takes on the
     * current category's ids with the search flag set. This changes how DownloadItem.equals and
     * the adapter treat it. Nothing is searched before adapter is set.
     */
    public void onMainSearch(String vodName, String abc) {
        if (adapter == null) return;
        searchedMovie = vodName.replaceAll(" ", "%20");
        abcMovie = abc;

        VodCategory cat = adapter.getCategory();
        clearMovieSearchList();
        movieSearchList.setIds(cat.getId(), cat.getTitle(), cat.getAlias());
        movieSearchList.setSearch(true);

        // Queues page 0 of the search category; DownloadItem.equals skips it if an identical
        // search request is already queued.
        downloadMovieList(movieSearchList, 0, 0);
    }

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

}
