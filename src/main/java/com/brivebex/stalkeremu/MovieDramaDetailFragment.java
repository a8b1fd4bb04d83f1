/*
 * Shows the details of the VOD item held by ChannelManager: its logo becomes the header background
 * and the poster, its fields fill the text views, and its series fill an episode grid. Tapping an
 * episode records the choice on the item and in static fields of MoviesActivity, then starts an
 * AsyncTuneRunnable on a new thread. The runnable authenticates through StalkerThread and
 * StalkerProtocol if needed and asks for a temporary stream URL. Back on the UI thread, asyncTune
 * either shows an error dialog or opens PlayerActivity. Each tap cancels the previous runnable, so
 * only the latest tap can open the player.
 */
package com.brivebex.stalkeremu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brivebex.stalkeremu.Adapters.DramaEpisodesAdapter;
import com.brivebex.stalkeremu.Models.VodChannel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MovieDramaDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MovieDramaDetailFragment extends Fragment {
    /**
     * The inflated layout, kept so later code can look up views and take its Context.
     */
    View rootView;
    TextView rating, movieName, age, ratingMpaa, genre, year, description, length, director, actors;
    ImageView poster;
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    RelativeLayout mainBack;
    /**
     * Taken from ChannelManager on every onCreateView, and used by the click handler and the
     * runnables it starts.
     */
    VodChannel vodChannel;
    private static final String TAG = "MovieDramaDetailFragmen";
    /**
     * The runnable started by the most recent tap; each new tap cancels it before replacing it.
     */
    AsyncTuneRunnable asyncTuneThread;
    /**
     * Backs the grid adapter, so a grid position indexes straight into this list.
     */
    ArrayList<String> EpisodeList;
    GridView grid;

    private String mParam1;
    private String mParam2;

    public MovieDramaDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MovieDramaDetailFragment.
     */
    public static MovieDramaDetailFragment newInstance(String param1, String param2) {
        // Both strings go into the argument Bundle, where onCreate reads them back under the same
        // keys.
        MovieDramaDetailFragment fragment = new MovieDramaDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the empty constructor and no Bundle
        // is set, or when MoviesDramaDetailActivity passes a null extras Bundle; the params then
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_movie_drama_detail, container, false);
        rootView = view;
        EpisodeList = new ArrayList<>();
        // ChannelManager must already hold the selected item before this view is built, because
        // the code below reads it without a null check outside the try blocks.
        vodChannel = ChannelManager.getVodChannel();
        try {
            mainBack = rootView.findViewById(R.id.top_relative_layout);
            // A null logo URL leaves the header as the layout draws it, an empty one gets the
            // plain settings colour, and any other value is loaded by Glide as the background.
            if (vodChannel.logoUrl() != null) {
                if (vodChannel.logoUrl().isEmpty()) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                } else {

                    Glide.with(this)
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
                                    mainBack.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    mainBack.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));

                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                }
            }
        } catch (Exception e) {
            // If reading the logo or starting Glide throws, the header falls back to the plain
            // colour.
            mainBack.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
            e.printStackTrace();
        }


        try {
            // init must run before the setText calls below, since it assigns every text view and
            // the poster they use.
            init(view);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The poster shows the same logo URL through Picasso, with a bundled placeholder until
            // the image arrives.
            Picasso.with(rootView.getContext()).load(vodChannel.logoUrl())
                    .placeholder(R.drawable.placefinal)
                    .into(poster);
        } catch (Exception e) {
            e.printStackTrace();
        }

        movieName.setText(vodChannel.channelName());
        rating.setText(vodChannel.getRatingImdb());
        // The age is prefixed, so an age of "13" shows as "PG - 13".
        age.setText("PG - " + vodChannel.getAge());
        ratingMpaa.setText(vodChannel.getRatingMpaa());
        genre.setText(vodChannel.channelCategory());
        year.setText(vodChannel.getYear());
        length.setText(vodChannel.getTime());
        director.setText(vodChannel.getDirector());
        actors.setText(vodChannel.getActors());
        description.setText(vodChannel.channelDescription());

        // Clearing first keeps the list to this item's series only, even though it was created
        // fresh a few lines above.
        EpisodeList.clear();
        EpisodeList.addAll(vodChannel.getSeries());

        Log.d(TAG, "onCreateView: " + EpisodeList);
        grid = view.findViewById(R.id.episodes_gridview);
        grid.setAdapter(new DramaEpisodesAdapter(rootView.getContext(), EpisodeList));
        // Gives the episode grid input focus as soon as the screen appears.
        grid.requestFocus();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                try {
                    if (vodChannel != null) {
                        // The stream URL is split on spaces and only the last token is kept; "abc
                        // def" gives "def", and a string with no space gives itself.
                        String[] commandUrl = vodChannel.streamUrl().split(" ");

                        // Stores the chosen series on the shared item, where the runnable reads it
                        // back through getSelectedSerie.
                        vodChannel.setSelectedSerie(EpisodeList.get(position));
                        // The episode number is 1-based, so grid position 0 is stored as "1".
                        MoviesActivity.childEpisodeNum = String.valueOf(position + 1);
                        MoviesActivity.ifChildEpisode = true;
                        // Cancelling before replacing means the earlier runnable returns without
                        // opening the player once its network calls finish.
                        if (asyncTuneThread != null) {
                            asyncTuneThread.Cancel();
                        }
                        // The Activity is passed as the Context because run casts it to Activity
                        // to post back to the UI thread.
                        asyncTuneThread = new AsyncTuneRunnable(getActivity(), commandUrl[commandUrl.length - 1], vodChannel);
                        Thread st = new Thread(asyncTuneThread);
                        st.start();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    private void init(View view) {
        movieName = view.findViewById(R.id.movie_name_is);
        poster = view.findViewById(R.id.poster);
        rating = view.findViewById(R.id.rating);
        age = view.findViewById(R.id.age);
        ratingMpaa = view.findViewById(R.id.mpaa);
        genre = view.findViewById(R.id.genre);
        year = view.findViewById(R.id.year);
        length = view.findViewById(R.id.length);
        director = view.findViewById(R.id.director);
        actors = view.findViewById(R.id.actors);
        description = view.findViewById(R.id.description);
    }

    /**
     * An inner class, so its UI-thread step can call the fragment's isAdded and asyncTune.
     */
    class AsyncTuneRunnable implements Runnable {
        Context context;
        String cmd;
        String streamUrl;
        VodChannel ch;
        /**
         * Set by Cancel on the UI thread and read by the worker thread, both after the loop and
         * inside the posted Runnable.
         */
        boolean canceled;

        public AsyncTuneRunnable(Context ctx, String command, VodChannel ch) {
            this.context = ctx;
            this.cmd = command;
            this.ch = ch;
        }

        public void Cancel() {
            this.canceled = true;
        }

        @Override
        public void run() {
            // doRetry asks the next pass to re-authenticate, and numTry counts 403 responses so
            // that retries stay limited.
            int doRetry = 0;
            streamUrl = "";
            int numTry = 0;
            do {
                // Authenticates when no token is stored or a retry was asked for: it fetches a
                // bearer token, stores it, and loads profiles. A result of 2 with stored
                // credentials triggers a login and a second profile load. A failed login or any
                // non-zero result exits the loop with streamUrl still empty.
                if (doRetry != 0 || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (res == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        int doAuthResult = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()) ? 1 : 0;
                        if (doAuthResult == 0) break;
                        res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    }
                    if (res != 0) break;
                }
                // With channel number 42 this gives "/media/42.mpg", which is sent instead of the
                // item's URL when that URL starts with one of the four direct schemes; otherwise
                // the item's stream URL itself is sent.
                String theCmd = "/media/" + ch.channelNumber() + ".mpg";
                String series = ch.getSelectedSerie();
                String cmdURL;
                if (ch.streamUrl().startsWith("http://") || ch.streamUrl().startsWith("https://") || ch.streamUrl().startsWith("rtmp://") || ch.streamUrl().startsWith("rtsp://"))
                    cmdURL = theCmd;
                else cmdURL = ch.streamUrl();
                // getAuth here returns the token stored above when this pass authenticated, or the
                // earlier one otherwise.
                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmdURL, series, "");

                boolean isErr_403 = StalkerProtocol.getLastError() == 403;

                // on 403 re-authenticate and try once more
                if (isErr_403 && ++numTry < 2) {
                    doRetry = 1;
                } else {
                    doRetry = 0;
                }

            } while (doRetry != 0 && !this.canceled);
            // A cancelled runnable does not open the player, so a tap that replaced it is the only
            // one that does; the flag is read again on the UI thread, where taps set it. A screen
            // left meanwhile opens nothing.
            if (this.canceled) return;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!canceled && isAdded())
                        asyncTune(ch, streamUrl);
                }
            });
        }
    }

    /**
     * Runs on the UI thread after a tap's runnable finishes. Any non-zero last error from
     * StalkerProtocol shows a dialog and stops here; otherwise the player opens.
     */
    public void asyncTune(VodChannel ch, String url) {
        String streamUrl;

        if (StalkerProtocol.getLastError() != 0) {

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Cannot Play at this time. please try later.");
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // Dismissing the dialog, by its button or otherwise, hides the action bar again
            // through HomeActivity.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    HomeActivity.hideActionBar(getActivity());
                    Log.d(TAG, "onDismiss: ");
                }
            });
            // If the dialog cannot be shown the exception is dropped, and the method still returns
            // without playing.
            try {
                alertDialog.show();

            } catch (Exception e) {
            }
            return;
        }


        // An empty url, as run leaves it when authentication ends the loop early, falls back to
        // the item's own stream URL.
        if (url != null && !url.isEmpty()) {
            streamUrl = url;
        } else {
            streamUrl = ch.streamUrl();
        }
        Log.d("Bala", "go to player...");
        int requestCode = 0;
        // The "description" extra carries the actors text, not the item's description.
        String desc = ch.getActors();
        openPlayer(streamUrl, desc, ch.logoUrl(), ch.channelName(), requestCode);

    }

    /**
     * Starts PlayerActivity with the URL, description, logo and name under four fixed extra keys;
     * the request code is passed through unchanged.
     */
    protected void openPlayer(String liveUrl, String desc, String logoUrl, String name, int requestCode) {


        Intent intent = new Intent(getActivity(), PlayerActivity.class);

        intent.putExtra("url", liveUrl);

        intent.putExtra("description", desc);
        intent.putExtra("logo", logoUrl);
        intent.putExtra("name", name);
        startActivityForResult(intent, requestCode);

    }
}
