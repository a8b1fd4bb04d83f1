/*
 * Shows the servers held by Server's static list, one row each, with a tick beside the server
 * StalkerThread reports as active. getCount and getItem delegate to Server, so each redraw
 * reflects that shared state. A recycled row is reused when the list passes one in.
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
import com.brivebex.stalkeremu.Server;
import com.brivebex.stalkeremu.StalkerThread;

public class ServerListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;

	public ServerListAdapter(Context context) {

		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return Server.count();
	}

	@Override
	public Object getItem(int position) {

		return Server.getServer(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (convertView == null) {

			view = inflater.inflate(R.layout.server_item, null);
		}

		Server s = Server.getServer(position);

		TextView serverName = view.findViewById(R.id.server_text);

		// A server with an empty name shows as "Empty Portal".
		if(s.getServername().isEmpty()){
			serverName.setText("Empty Portal");
		}else{
			serverName.setText(s.getServername());
		}

		// With no active server, neither drawable is set, so a recycled row keeps whatever image
		// it last had.
		if (StalkerThread.getActiveServer() != null) {

			ImageView portalImg = view.findViewById(R.id.portal_img);

			// Servers are matched by id: a match gets the tick, and any other server gets the
			// transparent image, which clears a tick left on a reused row.
			if (StalkerThread.getActiveServer().getId() == s.getId()) {
				portalImg.setBackgroundResource(R.drawable.tickcheck);
			}else {
				portalImg.setBackgroundResource(R.drawable.transparentsmall);
			}
		}



		return view;
	}

}
