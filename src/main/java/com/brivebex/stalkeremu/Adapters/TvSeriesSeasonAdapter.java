/*
 * Lists series files by name in an episode grid, one tile per entry in the given vector. The count
 * follows the vector's size, and each tile shows getName of the file at its position.
 */
package com.brivebex.stalkeremu.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivebex.stalkeremu.Models.SeriesFile;
import com.brivebex.stalkeremu.R;

import java.util.Vector;

public class TvSeriesSeasonAdapter extends BaseAdapter {
	Vector<SeriesFile> seriesFileList;
	Context context;
	/**
	 * Static, so constructing another instance replaces the inflater seen by all instances.
	 */
	private static LayoutInflater inflater = null;
	public TvSeriesSeasonAdapter(Context context, Vector<SeriesFile> arrayList) {
		seriesFileList=arrayList;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public int getCount() {
		return seriesFileList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the SeriesFile, so callers index the vector themselves.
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
		// A new episodes_grid_items tile is inflated on each call, with no parent.
		rowView = inflater.inflate(R.layout.episodes_grid_items, null);
		holder.episodeText = rowView.findViewById(R.id.episode_tv);
		holder.episodeText.setText(seriesFileList.get(position).getName());

		return rowView;
	}

	public class Holder {
		TextView episodeText;
	}
}
