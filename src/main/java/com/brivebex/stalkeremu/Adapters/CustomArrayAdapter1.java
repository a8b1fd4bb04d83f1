/*
 * Lists video categories by title and shows a lock icon beside any category whose censored value
 * is non-zero. getView reads the VodCategory at the row's position from the vector it shares with
 * ArrayAdapter.
 */
package com.brivebex.stalkeremu.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivebex.stalkeremu.Models.VodCategory;
import com.brivebex.stalkeremu.R;

import java.util.Vector;

public class CustomArrayAdapter1 extends ArrayAdapter<VodCategory> {

    private Context context;
    private Vector<VodCategory> values;


    public CustomArrayAdapter1(Context context, Vector<VodCategory> values
    ) {
        super(context, R.layout.category_text_item21, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        View item;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh category_text_item21 row, so the lock visibility set below
        // never carries over from another item.
        item = inflater.inflate(R.layout.category_text_item21, parent, false);
        TextView label = item.findViewById(R.id.label);
        ImageView lockIcon = item.findViewById(R.id.movie_lock);
        label.setText(values.get(position).getTitle());

        // Only exactly 0 hides the lock, and any other value, negatives included, shows it. For
        // example, censored 1 makes the icon VISIBLE, while censored 0 makes it GONE and frees its
        // space.
        if (values.get(position).getCensored() == 0) {
            lockIcon.setVisibility(View.GONE);
        } else
            lockIcon.setVisibility(View.VISIBLE);

        return item;
    }


}
