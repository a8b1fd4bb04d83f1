/*
 * Shows the details of one VOD item and a grid of its nested entries (seasons, episodes, files),
 * loads each level from the portal in the background, and plays the chosen entry. onCreate reads
 * the channel and category from ChannelManager, fills the detail views, and starts a
 * TVSerialDownloader with no parent; when it finishes, onVodFiles fills seriesListIs and attaches
 * the adapter. Grid clicks move selectedVodFile down the tree. Each click shows cached children,
 * loads them with another downloader, or plays the entry through openPlayer, directly or after
 * AsyncTuneRunnable builds a stream URL and calls asyncTune on the UI thread. The back key moves
 * back up. Both workers share StalkerThread's auth and StalkerProtocol's last error.
 */
package com.brivebex.stalkeremu;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brivebex.stalkeremu.Adapters.VivaDramaEpisodesAdapter;
import com.brivebex.stalkeremu.Models.VodCategory;
import com.brivebex.stalkeremu.Models.VodChannel;
import com.brivebex.stalkeremu.Models.VodFile;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Holds the navigation state (vivaVodFiles, selectedVodFile and the two 1-based indexes) that the
 * click handler, the back key and both background workers read and change.
 */
public class MoviesVivaDramaDetailActivity extends AppCompatActivity {

    private static final String TAG = "MoviesVivaDramaDetailAc";
    /**
     * This is the same list object handed to each new adapter, so the code clears and refills it
     * in place and then calls notifyDataSetChanged to redraw the grid.
     */
    ArrayList<String> seriesListIs = new ArrayList<>();
    VivaDramaEpisodesAdapter vivaDramaEpisodesAdapter;
    /**
     * At most one downloader is referenced; callers cancel the old one before storing a new one,
     * so a stale task that finishes late does not post its result.
     */
    TVSerialDownloader tvSerialDownloaderTask; // async task for tv serial and file
    AsyncTuneRunnable asyncTuneThread;
    /**
     * seasonIndexIs and episodeIndexIs are joined as decimal text into
     * MoviesActivity.childEpisodeNum. For example, season 2 and episode 11 give "211". A
     * root-level file clicked at position 2 gives "30", because episodeIndexIs is still 0.
     */
    int seasonIndexIs = 0;
    int episodeIndexIs = 0;
    /**
     * Set when a root-level file is played. The back key then clears the root list and lets the
     * default back handling run, instead of walking up the tree.
     */
    boolean isSonyTvServer;
    RelativeLayout mainBack;

    VodChannel vodChannel;
    VodCategory vodCategory;
    /**
     * The top-level list, assigned only by a downloader started with no parent file. It stays null
     * until that first load ends, and it is also null if the load returned nothing.
     */
    Vector<VodFile> vivaVodFiles;
    /**
     * Null means the grid shows the root list. Otherwise it is the node whose children, or whose
     * siblings for a file, are on screen.
     */
    VodFile selectedVodFile;
    int expandedVodPos = -1;
    TextView movieName, rating, age, ratingMpaa, genre, year, length, director, actors, description;
    ImageView poster;
    GridView grid;


    /**
     * The text views are bound through init before they are filled. The grid listener is installed
     * before the first downloader starts, so onVodFiles always finds grid assigned.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_viva_drama_detail);
        Log.d(TAG, "onCreate: movies viva drama detail actiivty");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar actionBar = getActionBar();
        if(actionBar !=null)
            actionBar.hide();

        // These are reset on every create, so navigation always starts at the root list with
        // nothing selected.
        isSonyTvServer = false;
        vivaVodFiles = null;
        selectedVodFile = null;

        MoviesVivaDramaDetailActivity activity = this;
        // Both values are read from ChannelManager's shared state, which must hold the chosen item
        // before this screen starts.
        vodChannel = ChannelManager.getVodChannel();
        vodCategory = ChannelManager.getVodCat();

        try {

            mainBack = findViewById(R.id.top_relative_layout);
            // A null logo leaves the layout's own background. An empty logo uses the setting
            // colour. Otherwise Glide loads the logo, resized as override sets and centre-cropped,
            // as the page background.
            if (vodChannel.logoUrl() != null) {
                if (vodChannel.logoUrl().isEmpty()) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
                } else {
                    Glide.with(activity)
                            .load(vodChannel.logoUrl())
                            .override(3, 5)
                            .centerCrop()
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    mainBack.setBackground(resource);
                                }

                                @Override
                                public void onLoadStarted(@Nullable Drawable placeholder) {
                                    mainBack.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSettingBackground));
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    mainBack.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorSettingBackground));
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                }
            }
        } catch (Exception e) {
            // mainBack is assigned as the first step in the try, so the fallback colour can still
            // be set here.
            mainBack.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        //init
        try {
            // init must run before the setText calls below, because the detail fields stay null
            // until it binds them.
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Picasso shows the placeholder until the logo arrives; a failure here is only logged.
            Picasso.with(this).load(vodChannel.logoUrl()).placeholder(R.drawable.placefinal).into(poster);
        } catch (Exception e) {
            e.printStackTrace();
        }

        movieName.setText(vodChannel.channelName());
        rating.setText(vodChannel.getRatingImdb());
        // The age value is shown with a fixed "PG - " prefix. For example, an age of 12 is shown
        // as "PG - 12".
        age.setText("PG - " + vodChannel.getAge());
        ratingMpaa.setText(vodChannel.getRatingMpaa());
        genre.setText(vodChannel.channelCategory());
        year.setText(vodChannel.getYear());
        length.setText(vodChannel.getTime());
        director.setText(vodChannel.getDirector());
        actors.setText(vodChannel.getActors());

        description.setText(vodChannel.channelDescription());

        grid = findViewById(R.id.episodes_gridview);


        // Any exception in the handler is caught and printed. Steps already taken, such as moving
        // selectedVodFile, are kept.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                try {
                    // The click handler walks down the tree. With no selection, or a played file
                    // of the root list, position i indexes the root list. After that, it indexes
                    // the children of selectedVodFile, or a played file's siblings.
                    // seasonIndexIs and episodeIndexIs are 1-based copies of the clicked
                    // positions.
                    if (selectedVodFile == null || (selectedVodFile.is_file && selectedVodFile.parent == null)) {
                        seasonIndexIs = i+1;
                        Log.d(TAG, "onItemClick: selected vod file null "+seasonIndexIs);
                        // Children already downloaded are shown at once, with no network call.
                        // Otherwise any pending downloader is cancelled and the entry is either
                        // played or its children are fetched.
                        selectedVodFile = vivaVodFiles.get(i);

                        if (selectedVodFile.vodFileList.size() > 0) {
                            seriesListIs.clear();

                            for (VodFile file : selectedVodFile.vodFileList) {
                                seriesListIs.add(file.name);
                            }
                            vivaDramaEpisodesAdapter.notifyDataSetChanged();
                            grid.invalidate();
                            // The new listing starts at its first tile.
                            grid.setSelection(0);
                        } else {
                            if (tvSerialDownloaderTask != null)
                                tvSerialDownloaderTask.Cancel();
                            if (selectedVodFile.is_file) {

                                // Marks that a root-level entry was played, which changes what the
                                // back key does.
                                isSonyTvServer = true;

                                try {
                                    MoviesActivity.childEpisodeNum = String.valueOf(seasonIndexIs) + String.valueOf(episodeIndexIs);
                                    MoviesActivity.ifChildEpisode = true;
                                    Log.d(TAG, "onItemClick: is file sony " + MoviesActivity.childEpisodeNum);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // For custom-protocol channels, the last space-separated token of
                                // the file URL goes to a new tune thread, after any earlier one is
                                // cancelled. For example, "a b c" passes "c".
                                if (vodChannel.useCustomProtocol()) {
                                    String[] parts = selectedVodFile.url.split(" ");
                                    if (asyncTuneThread != null)
                                        asyncTuneThread.Cancel();
                                    asyncTuneThread = new AsyncTuneRunnable(MoviesVivaDramaDetailActivity.this, parts[parts.length - 1], vodChannel);
                                    new Thread(asyncTuneThread).start();
                                } else {
                                    // Plays directly, with the file's cmd used as the player URL.
                                    openPlayer(vodChannel.channelId(), selectedVodFile.cmd, vodChannel.getActors(), vodChannel.logoUrl(), vodChannel.channelName(), 0);
                                }
                            } else {
                                // A non-file root entry has its children fetched starting at 1.
                                // They are appended to selectedVodFile.vodFileList, and onVodFiles
                                // then shows them.
                                tvSerialDownloaderTask = new TVSerialDownloader(MoviesVivaDramaDetailActivity.this, vodChannel, vodChannel.getCat(), selectedVodFile, 1);
                                tvSerialDownloaderTask.execute();
                            }
                        }

                    } else if (selectedVodFile.is_season) {
                        // selectedVodFile moves to the clicked child before any load, so the
                        // downloader below fills that child's list.
                        episodeIndexIs = i+1;
                        Log.d(TAG, "onItemClick: is season "+episodeIndexIs);
                        selectedVodFile = selectedVodFile.vodFileList.get(i);

                        if (selectedVodFile.vodFileList.size() > 0) {
                            seriesListIs.clear();
                            for (VodFile file : selectedVodFile.vodFileList) {
                                seriesListIs.add(file.name);
                            }
                            vivaDramaEpisodesAdapter.notifyDataSetChanged();
                            grid.invalidate();
                        } else {
                            if (tvSerialDownloaderTask != null)
                                tvSerialDownloaderTask.Cancel();
                            tvSerialDownloaderTask = new TVSerialDownloader(MoviesVivaDramaDetailActivity.this, vodChannel, vodChannel.getCat(), selectedVodFile, 1);
                            tvSerialDownloaderTask.execute();
                        }

                    } else if (selectedVodFile.is_episode) {
                        // From an episode node, the clicked child is played, and it becomes the
                        // selection. If it is marked is_file, the next click takes the sibling
                        // branch.
                        selectedVodFile = selectedVodFile.vodFileList.get(i);

                        try {
                            MoviesActivity.childEpisodeNum = String.valueOf(seasonIndexIs)+String.valueOf(episodeIndexIs);
                            MoviesActivity.ifChildEpisode = true;
                            Log.d(TAG, "onItemClick: is episode " + MoviesActivity.childEpisodeNum);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // At this level the file's own protocol field decides the path, not the
                        // channel's useCustomProtocol.
                        if (selectedVodFile.protocol.equals("custom")) {
                            String[] parts = selectedVodFile.url.split(" ");
                            if (asyncTuneThread != null) {
                                asyncTuneThread.Cancel();
                            }
                            asyncTuneThread = new AsyncTuneRunnable(MoviesVivaDramaDetailActivity.this, parts[parts.length - 1], vodChannel);
                            new Thread(asyncTuneThread).start();
                        } else {

                            openPlayer(vodChannel.channelId(), selectedVodFile.cmd, vodChannel.getActors(), vodChannel.logoUrl(), vodChannel.channelName(), 0);
                        }
                    } else if (selectedVodFile.is_file) {
                        // A parent is present here, because files with no parent are handled by
                        // the first branch. Position i therefore picks a sibling from the same
                        // listing.
                        selectedVodFile = selectedVodFile.parent.vodFileList.get(i);
                        try {
                            MoviesActivity.childEpisodeNum = String.valueOf(seasonIndexIs)+String.valueOf(episodeIndexIs);
                            MoviesActivity.ifChildEpisode = true;
                            Log.d(TAG, "onItemClick: is file " + MoviesActivity.childEpisodeNum);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (selectedVodFile.protocol.equals("custom")) {
                            String[] parts = selectedVodFile.url.split(" ");
                            if (asyncTuneThread != null)
                                asyncTuneThread.Cancel();
                            asyncTuneThread = new AsyncTuneRunnable(MoviesVivaDramaDetailActivity.this, parts[parts.length - 1], vodChannel);
                            new Thread(asyncTuneThread).start();
                        } else {
                            openPlayer(vodChannel.channelId(), selectedVodFile.cmd, vodChannel.getActors(), vodChannel.logoUrl(), vodChannel.channelName(), 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (tvSerialDownloaderTask != null)
            tvSerialDownloaderTask.Cancel();
        // A null parent file makes the downloader fetch the top-level list into vivaVodFiles.
        tvSerialDownloaderTask = new TVSerialDownloader(MoviesVivaDramaDetailActivity.this, vodChannel, vodCategory, null, 1);
        tvSerialDownloaderTask.execute();

    }

    /**
     * Binds the detail views. Every later setText depends on this having run.
     */
    private void init() {
        movieName = findViewById(R.id.movie_name_is);
        poster = findViewById(R.id.poster);
        rating = findViewById(R.id.rating);
        age = findViewById(R.id.age);
        ratingMpaa = findViewById(R.id.mpaa);
        genre = findViewById(R.id.genre);
        year = findViewById(R.id.year);
        length = findViewById(R.id.length);
        director = findViewById(R.id.director);
        actors = findViewById(R.id.actors);
        description = findViewById(R.id.description);
    }

    /**
     * Runs on the UI thread after a download. It lists the children of vodFile if one is given,
     * otherwise the root list. Each call makes a new adapter over seriesListIs and gives the grid
     * focus.
     */
    void onVodFiles(VodChannel ch, VodFile vodFile) {

        seriesListIs.clear();

        if (vodFile != null){
            for (VodFile file : vodFile.vodFileList){
                seriesListIs.add(file.name);
            }
        }else if (vivaVodFiles != null) {
            for (VodFile file : vivaVodFiles) {
                seriesListIs.add(file.name);
            }
        }

        // The list is empty when the fetch returned no entries or vivaVodFiles is still null; the
        // hint then tells the user how to leave.
        if (seriesListIs.isEmpty())
        {
            Toast toast = Toast.makeText(this, "No Result Found. \nPress back button from remote to go back.", Toast.LENGTH_LONG);
            toast.show();
        }

        vivaDramaEpisodesAdapter = new VivaDramaEpisodesAdapter(this, seriesListIs);
        grid.setAdapter(vivaDramaEpisodesAdapter);
        grid.requestFocus();
    }

    /**
     * Called on the UI thread by AsyncTuneRunnable. A non-zero last protocol error shows a dialog
     * and stops. Otherwise the player opens with the built URL.
     */
    public void asyncTune(VodChannel ch, String surl) {

        // getLastError reflects the most recent StalkerProtocol call, which here is the tune
        // thread's last request or its failed auth step.
        if (StalkerProtocol.getLastError() != 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Cannot Play at this time. please try later.");

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // When the dialog closes, HomeActivity hides the action bar again.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    HomeActivity.hideActionBar(MoviesVivaDramaDetailActivity.this);
                    Log.d(TAG, "onDismiss: ");
                }
            });

            try {
                // If the dialog cannot be shown, the exception is dropped and the method still
                // returns without playing.
                alertDialog.show();
            } catch (Exception e) {

            }
            return;
        }


        String url = surl;
        // An empty or null built URL falls back to the channel's stream URL. For example, surl ""
        // plays ch.streamUrl().
        if (url == null || url.isEmpty()) {
            url = ch.streamUrl();
        }

        Log.d("Bala", "go to player...");
        openPlayer(ch.channelId(), url, ch.getActors(), ch.logoUrl(), ch.channelName(), 0);

    }

    /**
     * Sends url, description, vId, logo and name as extras, with request code 1002. curPos is not
     * sent.
     */
    protected void openPlayer(int vId, String url, String description, String logo, String name, int curPos) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("description", description);
        intent.putExtra("vId", vId);
        intent.putExtra("logo", logo);
        intent.putExtra("name", name);
        startActivityForResult(intent, 1002);
    }

    /**
     * Nothing is read back from the player, so the grid keeps the listing that was open before
     * playback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Back first cancels both workers, so their results are not posted. It returns true only when
     * it moves up one level; in every other case the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectedVodFile != null)
                Log.d(TAG, "onKeyDown: selectedVodfile not null");
            else if (vivaVodFiles != null)
                Log.d(TAG, "onKeyDown: vodFiles not null");
            if (asyncTuneThread != null) {
                asyncTuneThread.Cancel();
                asyncTuneThread = null;
            }
            if (tvSerialDownloaderTask != null) {
                tvSerialDownloaderTask.Cancel();
                tvSerialDownloaderTask = null;
            }
            // After a root-level play, the root list is dropped and the key falls through to the
            // default handling.
            if (isSonyTvServer) {
                Log.d(TAG, "onKeyDown: is sony tv server");
                vivaVodFiles = null;
                vivaDramaEpisodesAdapter.notifyDataSetChanged();
            } else if (selectedVodFile != null) {
                Log.d(TAG, "onKeyDown: " + selectedVodFile.parent);
                int index = 0;
                // Example: the root list holds season S1, S1 holds episode E3, and file F under E3
                // is selected. Back climbs from F to E3, index becomes E3's position in S1, and
                // the selection becomes S1. The grid then shows S1's children with E3's tile
                // selected.
                if (selectedVodFile.parent != null) {
                    if (selectedVodFile.is_file)
                        selectedVodFile = selectedVodFile.parent;
                    if (selectedVodFile.parent != null) {
                        index = selectedVodFile.parent.vodFileList.indexOf(selectedVodFile);
                    } else
                        index = 0;
                    selectedVodFile = selectedVodFile.parent;

                    seriesListIs.clear();
                    for (VodFile file : selectedVodFile.vodFileList) {
                        seriesListIs.add(file.name);
                    }
                } else {
                    // A selection with no parent is a root entry. The root list is shown again,
                    // its tile is reselected, and selectedVodFile is cleared.
                    Log.d(TAG, "onKeyDown: parent null");
                    seriesListIs.clear();
                    for (VodFile file : vivaVodFiles) {
                        seriesListIs.add(file.name);
                    }
                    index = vivaVodFiles.indexOf(selectedVodFile);
                    selectedVodFile = null;
                }
                vivaDramaEpisodesAdapter.notifyDataSetChanged();
                grid.invalidate();
                grid.setSelection(index);
                return true;
            } else if (vivaVodFiles != null) {
                vivaVodFiles = null;
                vivaDramaEpisodesAdapter.notifyDataSetChanged();
                expandedVodPos = -1;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only asks the adapter to redraw from the current seriesListIs; the two positions do not
     * change which tiles are shown.
     */
    void expandVodFiles(int groupPosition, int childPosition) {
        vivaDramaEpisodesAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a temporary stream URL on a worker thread and hands it to asyncTune on the UI thread.
     * Cancel sets a flag that is checked only between attempts and before posting, so a request
     * already in flight still finishes.
     */
    class AsyncTuneRunnable implements Runnable {
        Context context;
        boolean canceled;
        String streamUrl;
        String cmd;
        VodChannel ch;

        public AsyncTuneRunnable(Context context, String cmd, VodChannel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        public void Cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            int reties;
            streamUrl = "";
            int maxReties = 2;
            reties = 0;
            boolean retryImmediately = false;
            do {
                retryImmediately = false;
                // Auth is fetched when none is cached, and again on every retry. A non-zero result
                // ends the loop, and asyncTune is still posted unless the task is cancelled, so
                // the error path reports the failure.
                if ((reties != 0) || (StalkerThread.getAuth() == null)) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    // When getProfiles returns 2 and the active server uses credentials, doAuth is
                    // tried. A failed login becomes 1; a successful one repeats getProfiles.
                    if (res == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        res = (StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()) == false)
                                ? 1
                                : StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    }
                    if (res != 0)
                        break;
                }
                String season_number = ch.getSelectedSerie();
                String mediaId = "";

                // A stream URL without one of the four listed schemes is used as the media id
                // as-is. Otherwise the id is built from the channel number, so channel 42 gives
                // "/media/42.mpg".
                if ((ch.streamUrl().startsWith("http://") == false) &&
                        (ch.streamUrl().startsWith("https://") == false) &&
                        (ch.streamUrl().startsWith("rtmp://") == false) &&
                        (ch.streamUrl().startsWith("rtsp://") == false)) {
                    mediaId = ch.streamUrl();
                } else {
                    mediaId = "/media/" + ch.channelNumber() + ".mpg";
                }

                // selectedVodFile is read from the activity field when this line runs, not when
                // the runnable was built. With a series_id and a parent series_number, id "7"
                // gives "/media/file_7.mpg" and takes the parent's season. Otherwise the file's
                // own id is used.
                if (ch.getHasFiles() > 0  && selectedVodFile != null) {

                    if( selectedVodFile.series_id != null && selectedVodFile.parent != null && selectedVodFile.parent.series_number != null ){
                        mediaId = "/media/file_" + selectedVodFile.series_id + ".mpg";
                        season_number = selectedVodFile.parent.series_number;
                    } else {
                        mediaId = "/media/file_" + selectedVodFile.id + ".mpg";
                    }
                }

                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), mediaId, season_number, "");
                // maxReties of 2 allows one retry. The first 403 raises reties to 1 and loops with
                // new auth; a second 403 raises it to 2 and breaks.
                if (StalkerProtocol.getLastError() == 403) {
                    reties++;
                    if (reties >= maxReties)
                        break;
                    retryImmediately = true;
                }
            } while (retryImmediately == true && !canceled);
            // A cancelled tune posts nothing, so no dialog or player appears after back is
            // pressed.
            if (canceled)
                return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    asyncTune(ch, streamUrl);
                }
            });
        }

    }

    /**
     * Fetches one level of the file tree in doInBackground and posts onVodFiles itself through
     * runOnUiThread; onPostExecute is not used.
     */
    class TVSerialDownloader extends AsyncTask<String, String, String> {
        Context context;
        boolean canceled;
        VodChannel ch;
        VodCategory cat;
        VodFile vodFile;
        int start;

        public void Cancel() {
            canceled = true;
        }

        public TVSerialDownloader(Context context, VodChannel ch, VodCategory cat, VodFile vodFile, int start) {
            this.context = context;
            this.ch = ch;
            this.cat = cat;
            this.vodFile = vodFile;
            this.start = start;
        }

        @Override
        protected String doInBackground(String... arg0) {
            boolean retryImmediately;
            int reties;
            int maxReties = 2;
            reties = 0;
            retryImmediately = false;
            do {
                retryImmediately = false;
                if ((reties != 0) || (StalkerThread.getAuth() == null)) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (res == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        res = (StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()) == false)
                                ? 1
                                : StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    }
                    if (res != 0)
                        break;
                }

                String categoryId = "0";
                String seasonId = "0";
                String seriesId = "0";

                Vector<VodFile> newList = null;
                // For an episode node, its season_id and its own id are sent as the category and
                // series. Any other parent sends its own id as the category, with "0" for the
                // series. A null parent fetches the movie's top-level list.
                if (vodFile != null) {
                    // It is tv series
                    if (vodFile.is_episode == true) { // episode parent sessionId
                        categoryId = vodFile.season_id;
                        seriesId = vodFile.id;
                    } else { //season parent catId
                        categoryId = vodFile.id;
                        seasonId="0";
                    }
                    newList = StalkerProtocol.getVodFiles(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, ch, vodFile, start, categoryId, seriesId, "");
                } else { // It is a vod(movie)
                    newList = StalkerProtocol.getVodFiles(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, ch, null, start, categoryId, seasonId, "");
                }


                // A root fetch replaces vivaVodFiles, even with null. A child fetch appends to the
                // parent's list in reverse order, so a result of [a, b, c] is added as c, b, a.
                if (vodFile == null)
                {
                    Log.d(TAG, "doInBackground: vod file null");
                    vivaVodFiles = newList;
                }
                else if (newList != null) {
                    Log.d(TAG, "doInBackground: vod file not null");
                    for (int i = newList.size()-1; i>=0; i--) {
                        vodFile.vodFileList.add(newList.get(i));
                    }
                }
                // Same one-retry rule as the tune thread: a second 403 ends the loop.
                if (StalkerProtocol.getLastError() == 403) {
                    reties++;
                    if (reties >= maxReties)
                        break;
                    retryImmediately = true;
                }
            } while (retryImmediately == true && !canceled);
            // A cancelled task returns without posting, so the grid keeps its current listing.
            if (canceled)
                return null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onVodFiles(ch, vodFile);
                }
            });
            return null;
        }
    }

}
