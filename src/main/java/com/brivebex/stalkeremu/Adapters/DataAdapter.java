/*
 * Supplies a fixed eight-entry settings grid, pairing each label in result with the drawable at
 * the same index in imageId. getCount uses result's length and getView indexes both arrays by
 * position, so the two arrays must keep equal length and order.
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

public class DataAdapter extends BaseAdapter{
	/**
	 * Index i holds the icon for result[i]; for example, index 4 is deletecache beside "Delete All
	 * Cache".
	 */
	public static int[] imageId = { R.drawable.wifiicon,
			R.drawable.displayicon, R.drawable.checkforupdate, R.drawable.contactdealer,R.drawable.deletecache,
			R.drawable.autobootup,R.drawable.pass ,R.drawable.allsettings};
	public static String[] result = { "Wifi", "Display", "Check Updates",
			"Contact Us", "Delete All Cache", "Auto Start On Boot",
			"Parental Control", "More Settings" };

	/**
	 * Because this field is static, every new instance overwrites the inflater shared by all
	 * instances.
	 */
	private static LayoutInflater inflater = null;
	Context context;
	public DataAdapter(SettingActivity settingActivity) {
		context = settingActivity;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return result.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer rather than a label, so callers map it back
		// through result themselves.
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
		// Inflated with a null parent, so setting_grid's root layout attributes are not turned
		// into layout params.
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
