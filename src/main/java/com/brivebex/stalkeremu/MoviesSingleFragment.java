package com.brivebex.stalkeremu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

/**
 * Details of the single movie in ChannelManager.getVodChannel(), as MovieDramaDetailFragment shows
 * them, with one "Play" cell in the grid instead of the parts.
 */
public class MoviesSingleFragment extends MovieDramaDetailFragment {

    public MoviesSingleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This runs after super.onCreateView and replaces the adapter set on grid with a single
        // "Play" cell.
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.episodes_grid_items, R.id.episode_tv, new String[]{"Play"}));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                // A tune that is still running is cancelled before the new one starts, so repeated
                // taps do not stack playback attempts.
                if (asyncTuneThread != null)
                    asyncTuneThread.Cancel();
                asyncTuneThread = new AsyncTuneRunnable(getActivity(), vodChannel.streamUrl(), vodChannel);
                new Thread(asyncTuneThread).start();
            }
        });
        return view;
    }
}
