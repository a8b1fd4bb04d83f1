/*
 * Lists strings as single-label rows from the text_item2 layout, one row per entry in values. Both
 * constructors hand the same vector to ArrayAdapter, so the adapter's count and getView index into
 * one shared list.
 */
package com.brivebex.stalkeremu.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brivebex.stalkeremu.R;

import java.util.Vector;

public class ChannelCustomArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    private Vector<String> values;
    /**
     * Set only by the three-argument constructor; the two-argument one leaves it null.
     */
    private Vector<String> numbers;

    public ChannelCustomArrayAdapter(Context context, Vector<String> values,
                                     Vector<String> numbers) {
        super(context, R.layout.text_item2, values);
        this.context = context;
        this.values = values;
        this.numbers = numbers;
    }

    public ChannelCustomArrayAdapter(Context context, Vector<String> values) {
        super(context, R.layout.text_item2, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        View item;


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        item = inflater.inflate(R.layout.text_item2, parent, false);
        // The cat_name label is looked up inside the newly inflated row, and position must lie
        // within values or Vector.get throws ArrayIndexOutOfBoundsException.
        TextView label = item.findViewById(R.id.cat_name);

        label.setText(values.get(position));

        return item;
    }



}
