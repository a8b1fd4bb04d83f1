package com.brivebex.stalkeremu;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.brivebex.stalkeremu.Adapters.DramaEpisodesAdapter;
import com.brivebex.stalkeremu.Adapters.TvSeriesSeasonAdapter;
import com.brivebex.stalkeremu.Models.SeriesChannel;
import com.brivebex.stalkeremu.Models.SeriesFile;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Details of the series in ChannelManager.getSeriesChannel(): its seasons in the grid, a clicked
 * season's episodes, and a clicked episode played in PlayerActivity. Back from the episodes
 * returns to the seasons.
 */
public class TvSeriesDetailActivity extends AppCompatActivity {

    private static final String TAG = "TvSeriesDetailActivity";

    SeriesChannel seriesChannel;
    Vector<SeriesFile> seasons = new Vector<SeriesFile>();
    SeriesFile selectedSeason;
    ArrayList<String> episodes = new ArrayList<>();
    GridView grid;
    TuneRunnable tuneThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_viva_drama_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(8);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();

        seriesChannel = ChannelManager.getSeriesChannel();
        findViewById(R.id.top_relative_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
        try {
            Picasso.with(this).load(seriesChannel.logoUrl()).placeholder(R.drawable.placefinal).into((ImageView) findViewById(R.id.poster));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.movie_name_is)).setText(seriesChannel.channelName());
        ((TextView) findViewById(R.id.rating)).setText(seriesChannel.getRatingImdb());
        ((TextView) findViewById(R.id.age)).setText("PG - " + seriesChannel.getAge());
        ((TextView) findViewById(R.id.mpaa)).setText(seriesChannel.getRatingMpaa());
        ((TextView) findViewById(R.id.genre)).setText(seriesChannel.channelCategory());
        ((TextView) findViewById(R.id.year)).setText(seriesChannel.getYear());
        ((TextView) findViewById(R.id.length)).setText(seriesChannel.getTime());
        ((TextView) findViewById(R.id.director)).setText(seriesChannel.getDirector());
        ((TextView) findViewById(R.id.actors)).setText(seriesChannel.getActors());
        ((TextView) findViewById(R.id.description)).setText(seriesChannel.channelDescription());

        grid = findViewById(R.id.episodes_gridview);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                if (selectedSeason == null) {
                    selectedSeason = seasons.get(i);
                    episodes.clear();
                    episodes.addAll(selectedSeason.series);
                    grid.setAdapter(new DramaEpisodesAdapter(TvSeriesDetailActivity.this, episodes));
                    grid.requestFocus();
                } else {
                    if (tuneThread != null)
                        tuneThread.Cancel();
                    tuneThread = new TuneRunnable(selectedSeason, episodes.get(i));
                    new Thread(tuneThread).start();
                }
            }
        });

        new SeasonsDownloader().execute();
    }

    void showSeasons(int selection) {
        grid.setAdapter(new TvSeriesSeasonAdapter(this, seasons));
        grid.requestFocus();
        grid.setSelection(selection);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && selectedSeason != null) {
            int index = seasons.indexOf(selectedSeason);
            selectedSeason = null;
            showSeasons(index);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class SeasonsDownloader extends AsyncTask<String, String, Vector<SeriesFile>> {
        @Override
        protected Vector<SeriesFile> doInBackground(String... args) {
            Vector<SeriesFile> list = new Vector<SeriesFile>();
            for (int numTry = 0; numTry < 2; numTry++) {
                if ((numTry != 0 || StalkerThread.getAuth() == null) && StalkerClient.login(TvSeriesDetailActivity.this) != 0)
                    break;
                list = StalkerProtocol.getSeriesFiles(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), seriesChannel);
                if (StalkerProtocol.getLastError() != 403)
                    break;
            }
            return list;
        }

        @Override
        protected void onPostExecute(Vector<SeriesFile> list) {
            seasons = list;
            if (seasons.isEmpty())
                Toast.makeText(TvSeriesDetailActivity.this, "No Result Found.", Toast.LENGTH_LONG).show();
            showSeasons(0);
        }
    }

    /**
     * Asks the portal for the link of one episode of a season off the main thread, then opens the
     * player on the UI thread. Cancel keeps a replaced request from opening a player.
     */
    class TuneRunnable implements Runnable {
        SeriesFile season;
        String episode;
        boolean canceled;

        TuneRunnable(SeriesFile season, String episode) {
            this.season = season;
            this.episode = episode;
        }

        public void Cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            String url = "";
            for (int numTry = 0; numTry < 2 && !canceled; numTry++) {
                if ((numTry != 0 || StalkerThread.getAuth() == null) && StalkerClient.login(TvSeriesDetailActivity.this) != 0)
                    break;
                url = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), season.cmd, episode, "");
                if (StalkerProtocol.getLastError() != 403)
                    break;
            }
            if (canceled)
                return;
            final String streamUrl = url;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openPlayer(streamUrl, season, episode);
                }
            });
        }
    }

    void openPlayer(String url, SeriesFile season, String episode) {
        if (StalkerProtocol.getLastError() != 0 || url.isEmpty()) {
            try {
                new AlertDialog.Builder(this).setTitle("Error")
                        .setMessage("Cannot Play at this time. please try later.")
                        .setNegativeButton("OK", null).show();
            } catch (Exception e) {
            }
            return;
        }
        Log.d(TAG, "openPlayer: " + url);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("description", seriesChannel.getActors());
        intent.putExtra("logo", seriesChannel.logoUrl());
        intent.putExtra("name", seriesChannel.channelName() + " - " + season.getName() + " - Episode " + episode);
        startActivity(intent);
    }
}
