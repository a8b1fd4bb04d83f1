/*
 * Fills a grid with one "Episode No" tile per string in the list passed in, and the tile count
 * follows that list's size. getView prefixes each entry, so the list holds the numbers or labels
 * that follow the prefix.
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

public class DramaEpisodesAdapter extends BaseAdapter {
	ArrayList<String> EpNameList;
	Context context;
	/**
	 * Static, so each constructor call replaces it for all instances.
	 */
	private static LayoutInflater inflater = null;
	public DramaEpisodesAdapter(Context context, ArrayList<String> arrayList) {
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
		// The position itself stands in for the item.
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
		rowView = inflater.inflate(R.layout.episodes_grid_items, null);
		holder.episodeText = rowView.findViewById(R.id.episode_tv);
		// For example, an entry "3" renders as "Episode No 3".
		holder.episodeText.setText("Episode No "+EpNameList.get(position));

		return rowView;
	}

	public class Holder {
		TextView episodeText;
	}
}
