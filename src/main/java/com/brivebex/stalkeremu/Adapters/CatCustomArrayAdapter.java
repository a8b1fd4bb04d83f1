/*
 * Shows category names as checkbox rows, with a box ticked unless its name is in the hide list.
 * The constructor keeps the caller's vectors, and getView reads both by position each time a row
 * is drawn, so changes made to them before a redraw appear in the rows.
 */
package com.brivebex.stalkeremu.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.brivebex.stalkeremu.R;

import java.util.Vector;

public class CatCustomArrayAdapter extends ArrayAdapter<String> {

    private static final String TAG = "CatCustomArrayAdapter";
    private Context context;
    private Vector<String> values;
    /**
     * Names are matched against values by string equality, and a listed name renders unchecked.
     */
    private Vector<String> hideCats;

    public CatCustomArrayAdapter(Context context, Vector<String> values, Vector<String> hideCatList) {
        super(context, R.layout.text_item23, values);
        this.context = context;
        this.values = values;
        this.hideCats = hideCatList;
        Log.d(TAG, "CatCustomArrayAdapter: constructor");
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        View item;


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new text_item23 row, which takes layout params from parent but is
        // not attached to it.
        item = inflater.inflate(R.layout.text_item23, parent, false);

        CheckBox catCheckBox = item.findViewById(R.id.cat_checkbox);
        catCheckBox.setText(values.get(position));

        // For example, if hideCats holds "Sports", the "Sports" row comes out unchecked and every
        // other row comes out checked.
        if (hideCats.contains(values.get(position))) {
            catCheckBox.setChecked(false);
        } else {
            catCheckBox.setChecked(true);
        }
        return item;
    }

    public interface onAddClickListener {
        void onAddItemClick(int position);
    }
}
