/*
 * Provides an eight-tile settings grid: getCount returns result's length, and getView shows
 * result[position] alongside imageId[position]. The two static arrays must stay parallel for
 * labels and icons to line up.
 */
package com.brivebex.stalkeremu.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivebex.stalkeremu.R;
import com.brivebex.stalkeremu.SettingActivity;

public class MDataAdapter extends BaseAdapter{
	/**
	 * The sixth entry, autobootup, pairs with "Auto Start On Boot".
	 */
	public static  int[] imageId = { R.drawable.wifiicon, R.drawable.displayicon,R.drawable.checkforupdate,
		R.drawable.contactdealer, R.drawable.deletecache, R.drawable.autobootup,  R.drawable.pass ,R.drawable.allsettings};
	public static String[] result = { "Wifi", "Display", "Check Updates",
			"Contact Us", "Delete All Cache", "Auto Start On Boot", "Parental Control", "More Settings"};
	
	/**
	 * Shared by all instances and reset by each constructor.
	 */
	private static LayoutInflater inflater = null;
	Context context;
	public MDataAdapter(SettingActivity settings) {
		context=settings;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return result.length;
	}

	@Override
	public Object getItem(int position) {
		// Item and id both equal the position, so callers read the label from result themselves.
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
		// Each call inflates a new tile with no parent, so no view passed in is reused.
		rowView = inflater.inflate(R.layout.setting_grid, null);
		holder.tv = rowView.findViewById(R.id.textViewsetting);
		holder.img = rowView.findViewById(R.id.imageViewsetting);
		holder.tv.setText(result[position]);
		holder.img.setImageResource(imageId[position]);

		return rowView;
	}
	public class Holder {
		TextView tv;
		ImageView img;
	}
}
