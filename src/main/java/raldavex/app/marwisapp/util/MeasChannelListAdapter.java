/*
 * List adapter that renders measurement channels into rows of a chosen layout and lets the user
 * toggle each channel's displayed flag. Alongside the base adapter's items it keeps mChannels,
 * which getChannelList exposes. Each row looks up its views once and caches them in a ViewHolder
 * tag; views missing from the layout are skipped. Options set through the setters take effect the
 * next time rows are drawn, and needsUpdate reports whether any row's checkbox changed a channel.
 */
package raldavex.app.marwisapp.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import raldavex.app.marwisapp.R;
import raldavex.measure.MeasChannel;
import raldavex.utils.Utils;

/**
 * Adapter for showing MeasChannel objects
 */
public class MeasChannelListAdapter extends ArrayAdapter<MeasChannel> {

    /**
     * Always a separate list from the adapter's items (the base adapter gets a copy of a given
     * list). The add, insert, remove and clear overrides keep it in step with the adapter's items.
     */
    private ArrayList<MeasChannel> mChannels = new ArrayList<>();
    private boolean mHideDisabled = false;
    private boolean mHideDisplayButton = false;
    private boolean mCustomChannelStyle = false;
    private boolean mNeedsUpdate = false; //!< Whether the display state of any channel in the list has been changed
    /**
     * Layout resource inflated for every row. It may omit any of the ViewHolder views.
     */
    private final int mLayout;
    private boolean mEnableChannelEdit = false;
    private final LayoutInflater mInflater;

    /**
     * Holds the views found once per inflated row, stored as the row's tag. A field stays null
     * when the layout lacks that id.
     */
    static class ViewHolder {
        TextView Name;
        TextView Unit;
        TextView Number;
        ViewGroup Layout;
        ImageView Icon;
        CheckBox Display;
    }

    public MeasChannelListAdapter(Context context, int Layout) {
        super(context, Layout);
        mLayout = Layout;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private MeasChannelListAdapter(Context context, int Layout, ArrayList<MeasChannel> Channels) {
        // The base adapter gets a copy while mChannels keeps the caller's list. getChannelList
        // therefore returns that same list, and the overrides below change it too.
        super(context, Layout, new ArrayList<>(Channels));
        mLayout = Layout;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mChannels = Channels;
    }

    public MeasChannelListAdapter(Context context) {
        this(context, R.layout.listitem_channel_list);
    }

    public MeasChannelListAdapter(Context context, ArrayList<MeasChannel> Channels) {
        this(context, R.layout.listitem_channel_list, Channels);
    }

    public ArrayList<MeasChannel> getChannelList()
    {
        return mChannels;
    }

    /**
     * Check whether the channel display selection has been changed
     * @return true if user changed channel selection
     */
    public boolean needsUpdate()
    {
        return mNeedsUpdate;
    }


    /**
     * Whether to hide disabled channels. Default is false.
     * @param hide flag
     */
    public void setHideDisabledOption(boolean hide)
    {
        mHideDisabled = hide;
    }


    /**
     * Whether to show custom channels in a different text color. Default is false.
     * @param custom flag
     */
    public void setCustomChannelStyle(boolean custom)
    {
        mCustomChannelStyle = custom;
    }

    /**
     * Whether to hide the display button. Default is false.
     * @param hide flag
     */
    public void setHideDisplayButtonOption(boolean hide)
    {
        mHideDisplayButton = hide;
    }

    @Override
    public void insert(MeasChannel object, int index) {
        super.insert(object, index);
        // Inserting at the same index keeps both lists in the same order only while they hold the
        // same items.
        mChannels.add(index, object);
    }

    @Override
    public void remove(MeasChannel object) {
        super.remove(object);
        // Each removal drops only the first equal element.
        mChannels.remove(object);
    }

    @Override
    public void add(MeasChannel object) {
        super.add(object);
        mChannels.add(object);
    }

    @Override
    public void clear() {
        super.clear();
        mChannels.clear();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // Inflated with a null parent, so the root's layout params from the XML are not
            // applied.
            convertView = mInflater.inflate(mLayout, null);
            holder = new ViewHolder();

            holder.Name = convertView.findViewById(R.id.channel_name);
            holder.Number = convertView.findViewById(R.id.channel_number);
            holder.Unit = convertView.findViewById(R.id.channel_unit);
            holder.Layout = convertView.findViewById(R.id.channel_layoutcontainer);
            holder.Icon = convertView.findViewById(R.id.channel_icon);
            holder.Display = convertView.findViewById(R.id.channel_displayed);

            convertView.setTag(holder);
        } else  {
            holder = (ViewHolder)convertView.getTag();
        }

        final MeasChannel curChannel = getItem(position);

        if (holder.Name != null) {
            holder.Name.setText(curChannel.Name);
        }

        if (holder.Number != null) {
            holder.Number.setText(String.valueOf(curChannel.MeasChannel_ID.Channel));
        }

        if (holder.Unit != null) {
            holder.Unit.setText(String.valueOf(curChannel.Unit));
        }

        if (holder.Icon != null) {
            holder.Icon.setImageResource(Utils.getAndroidDrawableID(getContext(), curChannel.IconResource));
        }

        if (holder.Layout != null) {
            // User-edited channels turn darkblue only when the custom style is on. Every other row
            // is reset to black, which also clears color left on a recycled row.
            if (mCustomChannelStyle && curChannel.UserEdit) {
                setChildTextColor(holder.Layout, ContextCompat.getColor(getContext(), R.color.darkblue));
            } else {
                setChildTextColor(holder.Layout, ContextCompat.getColor(getContext(), R.color.black));
            }
        }

        if (holder.Display != null)
        {
            // Hiding the checkbox removes it from the layout. When shown, its state is refreshed
            // from the channel on every bind.
            if (mHideDisplayButton)
            {
                holder.Display.setEnabled(false);
                holder.Display.setVisibility(View.GONE);
            } else {
                holder.Display.setChecked(curChannel.isDisplayed());
                // The listener is replaced on each bind so a recycled checkbox acts on the channel
                // now shown. The CheckBox has already toggled when onClick runs, so isChecked is
                // the new state. mNeedsUpdate is set only on a real change and is not reset in
                // this class.
                holder.Display.setOnClickListener( (View v) -> {
                    boolean isChecked = holder.Display.isChecked();
                    if (isChecked != curChannel.isDisplayed()) {
                        curChannel.setDisplayed(isChecked);
                        mNeedsUpdate = true;
                    }
                });
            }
        }

        // Disabled channels are hidden with GONE but still occupy a position in the adapter.
        if (mHideDisabled && !curChannel.isEnabled()) {
            convertView.setEnabled(false);
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setEnabled(true);
            convertView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Recurses only into children whose direct superclass is ViewGroup and recolors only views
     * whose class is exactly TextView, so subclasses such as CheckBox keep their color.
     */
    private void setChildTextColor(ViewGroup viewgroup, int color) {

        for(int index = 0; index < viewgroup.getChildCount(); index++) {
            View nextChild = viewgroup.getChildAt(index);

            if (nextChild.getClass().getSuperclass().equals(ViewGroup.class)) {
                setChildTextColor((ViewGroup) nextChild, color);
            }
            else if (nextChild.getClass().equals(TextView.class)) {
                ((TextView)nextChild).setTextColor(color);
            }
        }
    }
}
