/*
 * Displays each string in values as a label row built from category_text_item22. The adapter and
 * its ArrayAdapter base share one vector, which is read by position when each row is drawn.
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

public class CustomArrayAdapter2 extends ArrayAdapter<String> {

    private Context context;
    private Vector<String> values;
    /**
     * Assigned only through the three-argument constructor; the shorter constructor leaves it
     * null.
     */
    private Vector<String> numbers;

    public CustomArrayAdapter2(Context context, Vector<String> values,
                               Vector<String> numbers) {
        super(context, R.layout.category_text_item22, values);
        this.context = context;
        this.values = values;
        this.numbers = numbers;
    }

    public CustomArrayAdapter2(Context context, Vector<String> values) {
        super(context, R.layout.category_text_item22, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        View item;


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row, with parent supplying layout params and false leaving
        // attachment to the list.
        item = inflater.inflate(R.layout.category_text_item22, parent, false);
        TextView label = item.findViewById(R.id.label);

        // The text comes straight from values at this position.
        label.setText(values.get(position));

        return item;
    }



}
