package com.brivebex.stalkeremu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivebex.stalkeremu.Models.VodChannel;
import com.squareup.picasso.Picasso;

/**
 * Details of the single movie in ChannelManager.getVodChannel(), with one "Play" cell in the grid.
 */
public class MoviesSingleFragment extends Fragment {

    VodChannel vodChannel;
    AsyncTuneRunnable asyncTuneThread;

    public MoviesSingleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_drama_detail, container, false);
        vodChannel = ChannelManager.getVodChannel();

        view.findViewById(R.id.top_relative_layout).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSettingBackground));
        try {
            Picasso.with(getActivity()).load(vodChannel.logoUrl()).placeholder(R.drawable.placefinal)
                    .into((ImageView) view.findViewById(R.id.poster));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.movie_name_is)).setText(vodChannel.channelName());
        ((TextView) view.findViewById(R.id.rating)).setText(vodChannel.getRatingImdb());
        ((TextView) view.findViewById(R.id.age)).setText("PG - " + vodChannel.getAge());
        ((TextView) view.findViewById(R.id.mpaa)).setText(vodChannel.getRatingMpaa());
        ((TextView) view.findViewById(R.id.genre)).setText(vodChannel.channelCategory());
        ((TextView) view.findViewById(R.id.year)).setText(vodChannel.getYear());
        ((TextView) view.findViewById(R.id.length)).setText(vodChannel.getTime());
        ((TextView) view.findViewById(R.id.director)).setText(vodChannel.getDirector());
        ((TextView) view.findViewById(R.id.actors)).setText(vodChannel.getActors());
        ((TextView) view.findViewById(R.id.description)).setText(vodChannel.channelDescription());

        GridView grid = (GridView) view.findViewById(R.id.episodes_gridview);
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.episodes_grid_items, R.id.episode_tv, new String[]{"Play"}));
        grid.requestFocus();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                if (asyncTuneThread != null)
                    asyncTuneThread.Cancel();
                asyncTuneThread = new AsyncTuneRunnable(getActivity(), vodChannel);
                new Thread(asyncTuneThread).start();
            }
        });
        return view;
    }

    /**
     * Asks the portal for the movie's link off the main thread, handshaking again once on a 403.
     */
    class AsyncTuneRunnable implements Runnable {
        Context context;
        VodChannel ch;
        boolean canceled;
        String streamUrl = "";

        AsyncTuneRunnable(Context context, VodChannel ch) {
            this.context = context;
            this.ch = ch;
        }

        public void Cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            int numTry = 0;
            boolean retry;
            do {
                retry = false;
                if ((numTry != 0 || StalkerThread.getAuth() == null) && StalkerClient.login(context) != 0)
                    break;
                // A stream URL that is already an address is asked for as /media/<id>.mpg;
                // otherwise the movie's own command is sent.
                String cmd = ch.streamUrl();
                if (cmd.startsWith("http://") || cmd.startsWith("https://") || cmd.startsWith("rtmp://") || cmd.startsWith("rtsp://"))
                    cmd = "/media/" + ch.channelNumber() + ".mpg";
                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd, "", "");
                if (StalkerProtocol.getLastError() == 403 && ++numTry < 2)
                    retry = true;
            } while (retry && !canceled);
            if (canceled || getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    asyncTune(ch, streamUrl);
                }
            });
        }
    }

    void asyncTune(VodChannel ch, String url) {
        if (StalkerProtocol.getLastError() != 0) {
            try {
                new AlertDialog.Builder(getActivity()).setTitle("Error")
                        .setMessage("Cannot Play at this time. please try later.")
                        .setNegativeButton("OK", null).show();
            } catch (Exception e) {
            }
            return;
        }
        if (url == null || url.isEmpty())
            url = ch.streamUrl();
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("description", ch.getActors());
        intent.putExtra("logo", ch.logoUrl());
        intent.putExtra("name", ch.channelName());
        startActivity(intent);
    }
}
