/*
 * Renders each string in values as one category_text_item_list row by setting its label text. The
 * vector passed in also backs ArrayAdapter, so getCount and getView read the same list by
 * position.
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

public class CustomArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    private Vector<String> values;
    /**
     * Filled only by the three-argument constructor and null otherwise.
     */
    private Vector<String> numbers;

    public CustomArrayAdapter(Context context, Vector<String> values,
                              Vector<String> numbers) {
        super(context, R.layout.category_text_item_list, values);
        this.context = context;
        this.values = values;
        this.numbers = numbers;
    }

    public CustomArrayAdapter(Context context, Vector<String> values) {
        super(context, R.layout.category_text_item_list, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        View item;


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent with false gives the row the list's layout params without attaching it;
        // the list attaches it once getView returns.
        item = inflater.inflate(R.layout.category_text_item_list, parent, false);
        TextView label = item.findViewById(R.id.label);

        // The label shows the string unchanged, so an empty string yields a blank row.
        label.setText(values.get(position));

        return item;
    }



}
