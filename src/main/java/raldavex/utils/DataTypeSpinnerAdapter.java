/*
 * Feeds a spinner with data type entries shown by their Name field in black, both in the closed
 * spinner and in the drop-down list, and maps a raw data type byte back to its list position so a
 * caller can preselect it.
 */
package raldavex.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import raldavex.protocol.L2PUMB_DataType;

/**
 * Spinner adapter that shows each UMB data type's name in black text (the data-type twin of
 * ChannelTypeSpinnerAdapter).
 */
public class DataTypeSpinnerAdapter extends ArrayAdapter<L2PUMB_DataType.DataTypeCollection> {

    private final List<L2PUMB_DataType.DataTypeCollection> mItems;
    private final LayoutInflater mInflater;

    public DataTypeSpinnerAdapter(Context context, List<L2PUMB_DataType.DataTypeCollection> items) {
        // The list is handed to the superclass too, so its count matches mItems.
        super(context, android.R.layout.simple_dropdown_item_1line, items);
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses ArrayAdapter's row, whose root is a TextView, then overwrites its text with Name
        // and its colour with black.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(Color.BLACK);
        view.setText(mItems.get(position).Name);
        return view;
    }

    @Override
    public L2PUMB_DataType.DataTypeCollection getItem(int position) {
        return mItems.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The closed spinner inflates its own layout once and reuses convertView afterwards,
        // filling its text1 child.
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView tv = view.findViewById(android.R.id.text1);
        tv.setTextColor(Color.BLACK);
        tv.setText(mItems.get(position).Name);
        return view;
    }

    /**
     * Returns the position of the first entry with the given data type, or -1 if there is none.
     */
    public int findPosition(byte dataType) {
        for (int i = 0; i < mItems.size(); i++) {
            // Compares the raw byte exactly; when several entries share it, the earliest wins.
            if (mItems.get(i).DataType == dataType) {
                return i;
            }
        }
        return -1;
    }
}
