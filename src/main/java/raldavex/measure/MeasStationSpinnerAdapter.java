/*
 * Feeds a station list to a spinner and finds stations in it by id. getView and getDropDownView
 * both show the station's Name in black, and findPosition turns a station id into the position to
 * select.
 */
package raldavex.measure;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Spinner adapter that shows each station's Name in black text.
 */
public class MeasStationSpinnerAdapter extends ArrayAdapter<MeasStation> {

    private final List<MeasStation> mItems;
    private final LayoutInflater mInflater;

    public MeasStationSpinnerAdapter(Context context, List<MeasStation> items) {
        super(context, android.R.layout.simple_dropdown_item_1line, items);
        mItems = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // The layout given to super is a single TextView, so the row can be cast directly; setText
        // replaces the text ArrayAdapter put there.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(Color.BLACK);
        view.setText(mItems.get(position).Name);
        return view;
    }

    @Override
    public MeasStation getItem(int position) {
        return mItems.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated without a parent, so the layout's root parameters are ignored; reused rows
            // skip this step.
            view = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
        }
        TextView tv = view.findViewById(android.R.id.text1);
        tv.setTextColor(Color.BLACK);
        tv.setText(mItems.get(position).Name);
        return view;
    }

    /**
     * Returns the position of the first station with that id, or -1 if there is none.
     */
    public int findPosition(int stationId) {
        // Linear search over the given list; with duplicate ids the first position wins.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).StationID == stationId) {
                return i;
            }
        }
        return -1;
    }
}
