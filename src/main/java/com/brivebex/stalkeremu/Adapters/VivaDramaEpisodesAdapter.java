/*
 * Shows each string of the given list as its own tile in an episode grid, adding no prefix, unlike
 * DramaEpisodesAdapter. The count tracks the list's size, and getView reads the entry at the
 * tile's position.
 */
package com.brivebex.stalkeremu.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivebex.stalkeremu.R;

import java.util.ArrayList;

public class VivaDramaEpisodesAdapter extends BaseAdapter {
    ArrayList<String> EpNameList;
    Context context;
    /**
     * Static field, so each new adapter resets it for every instance.
     */
    private static LayoutInflater inflater = null;
    public VivaDramaEpisodesAdapter(Context context, ArrayList<String> arrayList) {
        EpNameList=arrayList;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return EpNameList.size();
    }

    @Override
    public Object getItem(int position) {
        // Item and id are the position itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder = new Holder();
        View rowView;
        // Inflated without a parent on each call, so the tile's root layout params from the XML
        // are not applied.
        rowView = inflater.inflate(R.layout.episodes_grid_items, null);
        holder.episodeText = rowView.findViewById(R.id.episode_tv);
        // The entry text appears unchanged; for example, "Ep 5" shows as "Ep 5".
        holder.episodeText.setText(EpNameList.get(position));

        return rowView;
    }

    public class Holder {
        TextView episodeText;
    }

}
