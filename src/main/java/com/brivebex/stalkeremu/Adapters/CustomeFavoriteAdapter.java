/*
 * Builds favorite-channel rows that show number and name, a logo, and a clock icon for channels
 * with an archive. Recycled rows are reused through a holder kept in the view's tag, so child
 * lookups run only when a row is first inflated. Logos load through Picasso, with a placeholder
 * drawable used for empty URLs and while loading.
 */
package com.brivebex.stalkeremu.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivebex.stalkeremu.Models.Channel;
import com.brivebex.stalkeremu.R;
import com.squareup.picasso.Picasso;

import java.util.Vector;

public class CustomeFavoriteAdapter extends ArrayAdapter<Channel>{

	Vector<Channel> data = new Vector<Channel>();
	Context context;
	int layoutResourceId;
	/**
	 * resource is the row layout and must contain chan_logo, chan_name and timeshift_clock;
	 * context must be an Activity, because getView casts it to get its inflater.
	 */
	public CustomeFavoriteAdapter(Context context, int resource,
			Vector<Channel> data) {
		super(context, resource, data);
		this.layoutResourceId = resource;
		this.context = context;
		this.data = data;

	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		channelListDialogHolder holder = null;

		// A null convertView means no recycled row is available, so the holder built here is
		// stored with setTag and read back on reuse.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new channelListDialogHolder();
			holder.chLogo = row.findViewById(R.id.chan_logo);
			holder.chName = row.findViewById(R.id.chan_name);
			holder.timeShiftClock = (ImageView) row
					.findViewById(R.id.timeshift_clock);
			row.setTag(holder);

		} else {
			holder = (channelListDialogHolder) row.getTag();
		}

		Channel c = data.get(position);
		// Two spaces separate number and name, giving for example "12  News".
		holder.chName.setText(c.channelNumber() + "  " + c.channelName());

		// Any archive value other than "0" shows the clock. Both branches set visibility because a
		// recycled row may still carry the previous channel's state.
		if (!c.getArchive().equals("0")) {
			holder.timeShiftClock.setVisibility(View.VISIBLE);
		} else {
			holder.timeShiftClock.setVisibility(View.GONE);
		}


			try {
				// Exceptions here, such as a null logo URL failing isEmpty, are printed, and the
				// row is still returned.
				if (c.logoUrl().isEmpty()) {
					Picasso.with(context).load(R.drawable.placefinal2)
							.into(holder.chLogo);
				} else
					Picasso.with(context).load(c.logoUrl())
							.placeholder(R.drawable.placefinal2)
							.into(holder.chLogo);
			}catch (Exception e)
			{
				e.printStackTrace();
			}

		boolean isTs = c.getArchive().equals("0") ? false : true;

		return row;
	}

	/**
	 * Caches a row's three child views so that reuse skips the lookups.
	 */
	static class channelListDialogHolder {

		ImageView chLogo;
		TextView chName;
		ImageView timeShiftClock;

	}


}
