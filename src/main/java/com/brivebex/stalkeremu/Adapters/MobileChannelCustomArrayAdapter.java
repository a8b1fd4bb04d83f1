/*
 * Lists names as rows with a lock icon driven by ChannelManager.censoredMap, a static map keyed by
 * the same name strings. A name that is absent from the map or mapped to 0 shows no lock, and any
 * other value shows it. The map must be filled before rows are drawn for locks to appear.
 */
package com.brivebex.stalkeremu.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivebex.stalkeremu.ChannelManager;
import com.brivebex.stalkeremu.R;

import java.util.Vector;

public class MobileChannelCustomArrayAdapter extends ArrayAdapter<String> {

    private static final String TAG = "ChannelCustomArrayAdapt";
    private Context context;
    private Vector<String> values;


    public MobileChannelCustomArrayAdapter(Context context, Vector<String> values) {
        super(context, R.layout.text_item21, values);
        this.context = context;
        this.values = values;

    }


    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        View item;


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        item = inflater.inflate(R.layout.text_item21, parent, false);
        TextView label = item.findViewById(R.id.cat_name);
        ImageView lockIcon = item.findViewById(R.id.movie_lock);
        label.setText(values.get(position));
        // Errors from the map lookup are printed, and the row is returned with the layout's
        // default icon visibility.
        try {
            // The lookup uses the displayed string, so names must match map keys exactly; for
            // example, a mapped value of 1 makes the lock VISIBLE.
            if (ChannelManager.censoredMap.get(values.get(position)) == null) {
                lockIcon.setVisibility(View.GONE);
            } else if (ChannelManager.censoredMap.get(values.get(position)) == 0) {
                lockIcon.setVisibility(View.GONE);
            } else
                lockIcon.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return item;
    }


}
