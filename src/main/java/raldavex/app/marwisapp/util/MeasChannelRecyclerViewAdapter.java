package raldavex.app.marwisapp.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import raldavex.app.marwisapp.R;
import raldavex.measure.MeasChannel;
import raldavex.utils.Utils;

/**
 * Adapter for showing MeasChannel objects
 */
public class MeasChannelRecyclerViewAdapter extends RecyclerView.Adapter<MeasChannelRecyclerViewAdapter.MeasChannelViewHolder> {

    /**
     * Holds the row's child views. Any of them is null when the layout lacks its id.
     */
    public static class MeasChannelViewHolder extends RecyclerView.ViewHolder {

        final TextView Name;
        final TextView Unit;
        final TextView Number;
        final ViewGroup Layout;
        final ImageView Icon;
        final CheckBox Display;

        MeasChannelViewHolder(View rootView) {
            super(rootView);
            Name = rootView.findViewById(R.id.channel_name);
            Number = rootView.findViewById(R.id.channel_number);
            Unit = rootView.findViewById(R.id.channel_unit);
            Layout = rootView.findViewById(R.id.channel_layoutcontainer);
            Icon = rootView.findViewById(R.id.channel_icon);
            Display = rootView.findViewById(R.id.channel_displayed);
        }
    }

    private boolean mHideDisplayButton = false; //!< Whether the display button is hidden for every cell
    private boolean mCheckUserEditable = false; //!< Whether channels are shown in darkblue color when they are editable

    /**
     * Shared with the caller, not copied. getItemCount and binding read it directly.
     */
    final private ArrayList<MeasChannel> mChannels;
    /**
     * Set only in onCreateViewHolder. The bind path takes its context from here.
     */
    private ViewGroup mParent; //!< Needed for context

    private IconClickHandler mIconClickHandler = null;

    /**
     * @implNote We take a direct pointer to the data source. The parent must make sure
     * that the passed collection isn't changed while the adapter exists
     * @param Channels source
     */
    public MeasChannelRecyclerViewAdapter(ArrayList<MeasChannel> Channels) {
        mChannels = Channels;
    }

    @NonNull
    @Override
    public MeasChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listcell = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_channel_list, parent, false);
        MeasChannelViewHolder viewHolder = new MeasChannelViewHolder(listcell);
        mParent = parent; // Needed for getting the context
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MeasChannelViewHolder holder, int position) {

        final MeasChannel curChannel = mChannels.get(position);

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
            holder.Icon.setImageResource(Utils.getAndroidDrawableID(mParent.getContext(), curChannel.IconResource));
        }

        if (holder.Layout != null) {
            if (mCheckUserEditable && curChannel.UserEdit) {
                setChildTextColor(holder.Layout, ContextCompat.getColor(mParent.getContext(), R.color.darkblue));
            } else {
                setChildTextColor(holder.Layout, ContextCompat.getColor(mParent.getContext(), R.color.black));
            }
        }

        if (holder.Display != null)
        {
            if (mHideDisplayButton)
            {
                holder.Display.setEnabled(false);
                holder.Display.setVisibility(View.GONE);
            } else {

                holder.Display.setChecked(curChannel.isDisplayed());
                holder.Display.setClickable(true);
                // Replaced on every bind, so a recycled holder acts on its current channel. The
                // change is written only to the channel, and needsUpdate derives its result from
                // channel.isModified().
                holder.Display.setOnClickListener( (View v) -> {
                    boolean isChecked = holder.Display.isChecked();
                    if (isChecked != curChannel.isDisplayed()) {
                        curChannel.setDisplayed(isChecked);
                    }
                });
            }
        }

        // Rows bound before a handler is set get no icon listener.
        if (holder.Icon != null && mIconClickHandler != null) {
            holder.Icon.setOnClickListener((View v) -> mIconClickHandler.OnIconClick(curChannel));
        }

    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    /**
     * Check whether any channel has been modified
     * @return true if at least one channel in the underlying collection is modified
     */
    public boolean needsUpdate() {

        // Scans every channel and returns true if any is modified. An empty list returns false.
        boolean res = false;
        for (MeasChannel channel : mChannels) {
            if (channel.isModified()) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Set to true to set darkblue text color in channel cells that are custom channels
     */
    public void setCheckUserEditable(boolean render) {
        mCheckUserEditable = render;
    }

    /**
     * Set to true to hide the channel display button
     */
    public void setHideDisplayButtonOption(boolean hide) {
        mHideDisplayButton = hide;
    }

    /**
     * Set icon click handler to expose click events on the channel icon
     * @param handler click handler
     */
    public void setIconClickHandler(IconClickHandler handler)
    {
        mIconClickHandler = handler;
    }

    /**
     *
     * @param viewgroup of children, recursive
     * @param color new text color
     */
    private void setChildTextColor(ViewGroup viewgroup, int color) {

        for(int index = 0; index < viewgroup.getChildCount(); index++) {
            View nextChild = viewgroup.getChildAt(index);

            // Matching is by exact class. Containers whose direct superclass is ViewGroup are
            // searched recursively. Only plain TextView instances change color.
            if (nextChild.getClass().getSuperclass().equals(ViewGroup.class)) {
                setChildTextColor((ViewGroup) nextChild, color);
            }
            else if (nextChild.getClass().equals(TextView.class)) {
                ((TextView)nextChild).setTextColor(color);
            }
        }
    }

    /**
     * To be implemented by clients
     */
    interface IconClickHandler {
        /**
         * Receives the channel of the row whose icon was tapped.
         */
        void OnIconClick(MeasChannel channel);
    }
}
