/*
 * Spinner adapter that shows channel types by their Name field in black text. It also maps a raw
 * channel type byte back to a list position for preselection. The closed view and the dropdown
 * rows are built from two different platform layouts.
 */
package raldavex.app.marwisapp.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import raldavex.protocol.L2PUMB_ChannelType;

class ChannelTypeSpinnerAdapter extends ArrayAdapter<L2PUMB_ChannelType.ChannelTypeCollection> {

    /**
     * The same list is handed to the base adapter; getItem and the row text read it directly.
     */
    private final List<L2PUMB_ChannelType.ChannelTypeCollection> mItems;
    private final LayoutInflater mInflater;

    public ChannelTypeSpinnerAdapter(Context context, List<L2PUMB_ChannelType.ChannelTypeCollection> items) {
        super(context, android.R.layout.simple_dropdown_item_1line, items);
        mItems = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {

        // The base adapter inflates simple_dropdown_item_1line here, whose root is a TextView, so
        // the cast holds. The text is then replaced with Name.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(Color.BLACK);
        view.setText(mItems.get(position).Name);
        return view;
    }

    public L2PUMB_ChannelType.ChannelTypeCollection getItem(int position) {
        return mItems.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            // The closed spinner view uses simple_spinner_dropdown_item and reads its text1 field.
            view = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
        }

        TextView tv = view.findViewById(android.R.id.text1);
        tv.setTextColor(Color.BLACK);
        tv.setText(mItems.get(position).Name);

        return view;
    }

    public int findPosition(byte channelType)
    {
        // Returns the adapter position of the first item whose ChannelType equals the byte, or -1
        // when none matches.
        for (L2PUMB_ChannelType.ChannelTypeCollection type: mItems)
        {
            if (type.ChannelType == channelType)
            {
                return this.getPosition(type);
            }
        }
        return -1;
    }
}
