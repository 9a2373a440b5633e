/*
 * Shows the live measurement channels of the current station in a scrolling list and keeps their
 * values up to date. onCreate binds to BluetoothService and registers a local broadcast receiver.
 * On channel-list or device-list broadcasts, the receiver asks the service's DBMeasurement for the
 * enabled, displayed channels and copies them into the list the adapter holds; connection
 * broadcasts switch between the list and a "no device" message. onStart loads the road condition
 * table and preference-derived channel IDs into static fields, which the static
 * translateChannelVal reads while rows are bound. Callers push values through updateMeasValues or
 * clear them with Blank, and both notify the adapter row by row.
 */
package raldavex.app.marwisapp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import raldavex.device.BluetoothService;
import raldavex.device.MARWIS.BluetoothStationDevice_MARWIS;
import raldavex.measure.DBMeasurement;
import raldavex.measure.DBRoadCondition;
import raldavex.measure.MeasChannel;
import raldavex.measure.MeasChannelID;
import raldavex.measure.MeasValue;
import raldavex.measure.MeasValueSet;
import raldavex.measure.RoadCondition;
import raldavex.protocol.L2PUMB_DataType;
import raldavex.protocol.umb.UMB_Address;
import raldavex.utils.Utils;

public class FragmentMeasureData extends Fragment {

    private static final String TAG = "FragmentMeasureData";

    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * These four fields are static because the static translateChannelVal reads them. They are
     * filled in onStart, so before the first onStart the option is false and the three channel IDs
     * are null.
     */
    private static boolean                          mEnableRCTrans = false;
    private static MeasChannelID mCHRoadTemp_C = null;
    private static MeasChannelID mCHRoadTemp_F = null;
    private static MeasChannelID mCHThawDensity = null;

    private ViewGroup mViewGroup = null;
    private View mViewMsgNoDevice = null;
    private RecyclerView mRecyclerView;
    /**
     * Holds the last set passed to updateMeasValues. translateChannelVal looks up companion
     * channels in it, and it stays null until the first update.
     */
    private static MeasValueSet mMeasureValueSet;
    /**
     * The adapter keeps this same list object, so setChannelList refills it in place instead of
     * replacing it; a new list would not be seen by the adapter.
     */
    private ArrayList<MeasChannel> mMeasureChannels;
    private ChannelListAdapter mChannelListAdapter = null;
    private LocalBroadcastManager mBroadcastManager = null;
    /**
     * Maps an integer road condition code to its entry. It is reloaded from DBRoadCondition on
     * every onStart and is null before that.
     */
    private static HashMap<Integer, RoadCondition> mMARWISRoadConditions;


    /**
     * Created at field initialisation so onCreate can register it. It reaches the fragment only
     * through a weak reference.
     */
    private final FragmentMeasureData.MyBroadcastReceiver mBroadcastReceiver = new FragmentMeasureData.MyBroadcastReceiver(this);

    private final FragmentMeasureData.MyServiceConnection mBTServiceConnection = new FragmentMeasureData.MyServiceConnection(this);

    //+ ==================================================================================================================
    //+ nested classes
    //+ ==================================================================================================================
    private static final class MyServiceConnection implements ServiceConnection {

        // members -----------------------------------------------------------------------------------------------
        private BluetoothService mService = null;
        /**
         * The weak reference keeps the bound connection from holding the fragment alive; every
         * callback returns early once it has been collected.
         */
        private final WeakReference<FragmentMeasureData> mFragment;

        // constructors ------------------------------------------------------------------------------------------
        MyServiceConnection(FragmentMeasureData fragment) {
            mFragment = new WeakReference<>(fragment);
        }    // MyServiceConnection()

        // methods -----------------------------------------------------------------------------------------------
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            FragmentMeasureData fragment = mFragment.get();
            if (null == fragment) return;

            // The binder is cast to the service's own binder class, which works only because the
            // service runs in this process and returns that type.
            mService = ((BluetoothService.BTConnServiceBinder) service).getService();
            // Binding is asynchronous, so onCreateView may already have shown the message because
            // getConnState was false; this hides it once a connected service arrives. The message
            // is never shown from here.
            if(mService.getConnState()) {
                // BT is connected, remove "no device" message
                if(null != fragment.mViewMsgNoDevice){
                    fragment.mViewMsgNoDevice.setVisibility(View.GONE);
                }
            }
        }    // onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes getService return null and getConnState return false,
            // so the receiver skips channel reloads while unbound.
            mService = null;
        }    // onServiceDisconnected()

        // getters
        BluetoothService getService() {
            return mService;
        }
        /**
         * Returns false both when no service is bound and when the bound service reports no
         * connection.
         */
        boolean getConnState() { return (null != mService)&&(mService.getConnState()); }
    }

    private static final class MyBroadcastReceiver extends BroadcastReceiver {

        private final WeakReference<FragmentMeasureData> mFragment;

        // constructor -------------------------------------------------------------------------------------------
        public MyBroadcastReceiver(FragmentMeasureData fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        // methods -----------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {

            FragmentMeasureData fragment = mFragment.get();
            if (null == fragment) return;
            // Intents without an action are ignored, so the equals calls below never run on null.
            if (null == intent.getAction()) return;

            // Both actions lead to the same full reload, because either can change which channels
            // belong to the current station.
            if(intent.getAction().equals("raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED")
            || intent.getAction().equals("raldavex.device.intent.action.BT_DEVICELIST_CHANGED")) {

                // database channel list changed, refresh channel list
                if (null != fragment.mBTServiceConnection.getService()) {
                    // The station comes from the service at the time of the broadcast, not from
                    // the preferences that onStart reads.
                    int stationID = fragment.mBTServiceConnection.getService().getCurStationID();

                    // Keeps only enabled channels that are marked as displayed, in every user-edit
                    // state, for that station (the second argument is 0). The sorted result
                    // replaces the whole displayed list.
                    ArrayList<MeasChannel> measChannels = fragment.mBTServiceConnection.getService().getDBMeasurement().getSortedMeasChannels(
                            stationID,
                            0,
                            DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ENABLED,
                            DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL,
                            DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_TRUE);
                    fragment.setChannelList(measChannels);
                }
            }

            // BT_CONN_STATE in the extras chooses between showing the list and showing the "no
            // device" message. Without a view there is nothing to show; onCreateView reads the state.
            if(intent.getAction().equals("raldavex.device.intent.action.BT_CONNECTION_CHANGED")
            && null != fragment.mRecyclerView) {
                // connection changed, show/hide message "no device connected"
                Bundle p = intent.getExtras();
                // Bundle.getBoolean returns false for a missing key, so an intent without
                // BT_CONN_STATE is treated as disconnected and shows the message.
                if (p.getBoolean("BT_CONN_STATE")) {
                    fragment.mRecyclerView.setVisibility(View.VISIBLE);
                    fragment.mViewMsgNoDevice.setVisibility(View.GONE);
                } else {
                    fragment.mRecyclerView.setVisibility(View.GONE);
                    fragment.mViewMsgNoDevice.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reads rows straight from the list it was given, so changes made to that list show up only
     * after a notify call.
     */
    private static class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.MeasChannelViewHolder> {

        // members -----------------------------------------------------------------------------------------------
        private final ArrayList<MeasChannel> mMeasChannels;
        /**
         * Stores the parent from the latest onCreateViewHolder. RecyclerView creates a holder
         * before it binds one, so binding and the popup can use this parent's context.
         */
        private ViewGroup mParent;

        // constructors ------------------------------------------------------------------------------------------
        ChannelListAdapter(ArrayList<MeasChannel> measChannels) {
            mMeasChannels = measChannels;
        }

        // nested classes ----------------------------------------------------------------------------------------
        static class MeasChannelViewHolder extends RecyclerView.ViewHolder { 
            final MeasChannel Channel;
            final TextView Description;
            final TextView Value;
            final ImageView Icon;

            /**
             * Looks up the name, value and icon views of one listitem_measchannel row by ID.
             */
            MeasChannelViewHolder(View v) {
                super(v);

                Channel = null;
                Description = v.findViewById(R.id.ch_name);
                Value = v.findViewById(R.id.ch_value);
                Icon = v.findViewById(R.id.ch_icon);
            }
        }
        
        // methods -----------------------------------------------------------------------------------------------
        @Override
        public MeasChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            mParent = parent;
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_measchannel, parent, false);
            return new MeasChannelViewHolder(v);
        }
   
        @Override
        public void onBindViewHolder(MeasChannelViewHolder holder, int position) {

            // The position indexes the shared channel list, so it must match the size reported by
            // getItemCount at bind time.
            MeasChannel measChannel = mMeasChannels.get(position);


            // Set information text for value ...
            holder.Description.setText(measChannel.Name);
            // IconResource is resolved to a drawable ID through Utils with the parent's context.
            holder.Icon.setImageResource
                    (Utils.getAndroidDrawableID
                            (mParent.getContext(), measChannel.IconResource));

            // Set onClick for device card ...
            holder.Icon.setOnClickListener((View v) -> {

                // Inflate popup view ...
                final View popupView = LayoutInflater.from(mParent.getContext()).inflate(R.layout.popup_channelinfo, null);

                // The listener captures the channel bound at this moment; rebinding the holder
                // installs a new listener. Each popup field is filled only if popup_channelinfo
                // contains its view.
                TextView txName = popupView.findViewById(R.id.popup_ch_name_text);
                if (null != txName)
                    txName.setText(measChannel.Name);

                TextView txUnit = popupView.findViewById(R.id.popup_ch_unit_text);
                if (null != txUnit)
                    txUnit.setText(measChannel.Unit);

                TextView txDataType = popupView.findViewById(R.id.popup_ch_datatype_text);
                // DataType is narrowed to a byte, the type that L2PUMB_DataType.GetName takes.
                if (null != txDataType)
                    txDataType.setText(L2PUMB_DataType.GetName((byte) measChannel.DataType));

                TextView tvDevice = popupView.findViewById(R.id.popup_ch_device_text);
                if (null != tvDevice)
                    tvDevice.setText(Integer.toString(measChannel.MeasChannel_ID.Device));

                TextView tvNumber = popupView.findViewById(R.id.popup_ch_number_text);
                if (null != tvNumber)
                    tvNumber.setText(Integer.toString(measChannel.MeasChannel_ID.Channel));

                TextView tvRange = popupView.findViewById(R.id.popup_ch_range_text);
                // Example: MinValue -40.0 and MaxValue 80.0 give "-40.0 ... 80.0".
                if (null != tvRange)
                    tvRange.setText(measChannel.MinValue + " ... " + measChannel.MaxValue);

                TextView txStation = popupView.findViewById(R.id.popup_ch_station_text);
                if (null != txStation)
                    txStation.setText(Integer.toString(measChannel.MeasChannel_ID.Station));

                ImageView imView = popupView.findViewById(R.id.popup_ch_icon);
                if (null != imView)
                    imView.setImageResource(Utils.getAndroidDrawableID(mParent.getContext(), measChannel.IconResource));

                // Create the popup window
                popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // Measuring with UNSPECIFIED sizes the popup to its content's natural width and
                // height, which are then given to the window.
                int popupWidth = popupView.getMeasuredWidth();
                int popupHeight = popupView.getMeasuredHeight();
                final PopupWindow popupWindow = new PopupWindow(popupView, popupWidth, popupHeight);

                // Dismiss the popup window when clicked
                popupView.setOnClickListener((View v1) -> popupWindow.dismiss());

                // Lets touches outside the popup reach the window, so the interceptor below can
                // see them.
                popupWindow.setOutsideTouchable(true);

                //noinspection AnonymousHasLambdaAlternative
                popupWindow.setTouchInterceptor(
                    new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Any ACTION_DOWN, inside or outside the popup, dismisses it and
                            // consumes the event. ACTION_UP is passed to performClick, and every
                            // other action returns false so the popup view handles it.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                popupWindow.dismiss();
                                return true;
                            } else {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    return v.performClick();
                                }
                            }
                            return false;
                        }
                    }
                );

                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Centres the popup in the window that holds the clicked icon.
                popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            });

            // Set current measure value for value ...
            MeasValue measVal = measChannel.getMeasValue();
            // There are three cases. With no value the row shows "---". Status 0 goes through
            // translateChannelVal. Any other status shows the raw code, e.g. status 3 gives
            // "ERROR: 3".
            if(null != measVal) {
                if(measVal.ValueStatus == 0) {
                    // Translation of value messages (if choosen to do)
                    holder.Value.setText(translateChannelVal(measChannel));
                } else {
                    holder.Value.setText("ERROR: " + measVal.ValueStatus);
                }
            } else {
                holder.Value.setText("---");
            }
        }

        @Override
        public int getItemCount() {
            // The count is read from the shared list, so it changes as soon as that list is
            // cleared or refilled.
            return mMeasChannels.size();
        }
    }
    //+ ==================================================================================================================
    //+ Fragment overrides
    //+ ==================================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The list and adapter are created before any view exists, so broadcasts can fill
        // mMeasureChannels early. onServiceConnected may run before or after onCreateView.
        super.onCreate(savedInstanceState);

        // create measurement channel list ...
        mMeasureChannels = new ArrayList<>();

        // create adapter for channel list ...
        mChannelListAdapter = new ChannelListAdapter(mMeasureChannels);

        // try to bind to connection service ...
        getActivity().bindService
                (new Intent(getActivity(), BluetoothService.class),
                        mBTServiceConnection,
                        Context.BIND_AUTO_CREATE);

        // create broadcast receiver (for channel list and connection events) ...
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver handles these three actions. It is registered with the local broadcast
        // manager, so it only gets intents sent through LocalBroadcastManager in this process.
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction ("raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED");
        broadcastFilter.addAction ("raldavex.device.intent.action.BT_DEVICELIST_CHANGED");
        broadcastFilter.addAction ("raldavex.device.intent.action.BT_CONNECTION_CHANGED");
        mBroadcastManager.registerReceiver(mBroadcastReceiver, broadcastFilter);
    }    // onCreate()

    /**
     * Undoes onCreate: it unbinds the service and unregisters the receiver before the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        // unbind connection service ...
        getActivity().unbindService(mBTServiceConnection);

        // unregister broadcast receiver ...
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        // After this the fragment no longer uses the manager; a new instance registers again in
        // its own onCreate.
        mBroadcastManager = null;

        // dereference channel list adapter ...
        mChannelListAdapter = null;

        // finish ...
        super.onDestroy();
    }    // onDestroy()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prepare view
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_measure_data, container, false);
        // Access List View
        mRecyclerView = mViewGroup.findViewById(R.id.grid_channel_data);
        // Prepare layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        // Rows are laid out in a single vertical column.
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Attach adapter
        mRecyclerView.setAdapter(mChannelListAdapter);
        // Disable change animations of items
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // Change animations are turned off so the frequent notifyItemChanged calls from
        // updateMeasValues redraw rows in place without animating every update.
        if (animator instanceof SimpleItemAnimator){
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        // "no device connected" message
        mViewMsgNoDevice = mViewGroup.findViewById(R.id.msg_no_device);
        if(null != mViewMsgNoDevice) {
            // Reflects the state when the view is built. Before the service is bound this is
            // false, so the message stays visible until onServiceConnected or a connection
            // broadcast hides it.
            if(mBTServiceConnection.getConnState()) {
                // BT is connected, remove "no device" message
                mViewMsgNoDevice.setVisibility(View.GONE);
            } else {
                // BT no connected, show "no device" message
                mViewMsgNoDevice.setVisibility(View.VISIBLE);
            }
        }

        // Only the "no device" message's visibility is set here; the list keeps its layout default
        // until a connection broadcast.
        return mViewGroup;

    }    // onCreateView()

    @Override
    public void onDestroyView() {
        // Clearing mRecyclerView makes the receiver skip its visibility changes while the fragment
        // has no view.
        mLayoutManager = null;
        mRecyclerView = null;
        mViewGroup = null;
        super.onDestroyView();
    }    // onDestroyView()

    @Override
    public void onStart() {
        super.onStart();

        // Get translation table ...
        DBRoadCondition dbRoadCondition = new DBRoadCondition(getActivity());
        // The database is opened only long enough to copy the translation table into the static
        // map.
        dbRoadCondition.open();
        mMARWISRoadConditions = dbRoadCondition.getRoadConditions();
        dbRoadCondition.close();

        // prepare options for current address ...
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Station and device numbers are stored as strings under the resource entry names and
        // parsed here; a stored "5" gives 5, and non-numeric text makes parseInt throw
        // NumberFormatException.
        int stationNo = Integer.parseInt(prefs.getString(getResources().getResourceEntryName(R.string.pref_devcon_station_id), getString(R.string.pref_devcon_station_id_default)));
        int deviceNo = Integer.parseInt(prefs.getString(getResources().getResourceEntryName(R.string.pref_devcon_address), getString(R.string.pref_devcon_address_default)));

        // prepare options, where to translate road condition-info
        mEnableRCTrans = prefs.getBoolean(getResources().getResourceEntryName(R.string.pref_datadisp_rc_trans),
                Boolean.parseBoolean(getString(R.string.pref_datadisp_rc_trans_default)));

        // create channel number for road temperature / thaw density ...

        mCHRoadTemp_C = new MeasChannelID(stationNo, deviceNo, BluetoothStationDevice_MARWIS.MARWIS_CH_RoadTemp_C.intValue());
        // The three companion IDs use the station and device from the preferences, so lookups in
        // mMeasureValueSet match only values carrying those same numbers.
        mCHRoadTemp_F = new MeasChannelID(stationNo, deviceNo, BluetoothStationDevice_MARWIS.MARWIS_CH_RoadTemp_F.intValue());
        // Channel 810 of the configured station and device is the source for channel 710's text.
        mCHThawDensity = new MeasChannelID(stationNo, deviceNo, 810);
    }    // onStart()

    //+ ==================================================================================================================
    //+ user methods (static)
    //+ ==================================================================================================================
    /**
     *  translates current measure value to readable format
     *  @param channel channel to translate
     *  @return readable message out of measure information
     */
    private static String translateChannelVal(MeasChannel channel) {

        // The only caller passes channels whose value is non-null with status 0, so measValue is
        // not checked here.
        MeasValue measValue = channel.getMeasValue();

        // This is the default text. For example, Value 3.14159 with Unit "mm" gives "3.14 mm",
        // with the decimal separator following the device locale.
        String value = String.format(Locale.getDefault(), "%.2f %s", measValue.Value, channel.Unit);

        // Road condition text replaces the number only when the option is on, the table has been
        // loaded, the channel is 900, and the class ID taken from the device address is MARWIS's.
        // In every other case the formatted number is kept.
        if(mEnableRCTrans
        && null != mMARWISRoadConditions
        && channel.MeasChannel_ID.Channel == 900
        && UMB_Address.extractClassID(channel.MeasChannel_ID.Device) == BluetoothStationDevice_MARWIS.MARWIS_CLASSID)
        {
            // Try to get translated name for road condition from road condition translation table ..
            RoadCondition rcItem = mMARWISRoadConditions.get((int) measValue.Value);
            // A code missing from the table keeps the formatted number instead of a name.
            if (null != rcItem) {
                // Road condition is translated
                value = rcItem.getName();
            }
        } else if(channel.MeasChannel_ID.Channel == 700 || channel.MeasChannel_ID.Channel == 705) {
            // For channels 700 and 705 the channel's own value only chooses a form, and the
            // displayed number comes from a companion channel: mCHRoadTemp_C for 700,
            // mCHRoadTemp_F for 705. The unit printed is the channel's own.
            MeasValue tmeas = mMeasureValueSet.findByChannelID(mCHRoadTemp_C);
            if(channel.MeasChannel_ID.Channel == 705) {
                tmeas = mMeasureValueSet.findByChannelID(mCHRoadTemp_F);
            }
            if(null != tmeas) {
                // Road temp is translated
                switch((int)measValue.Value) {
                    case 1:
                        value = String.format(Locale.getDefault(), "%.2f %s", tmeas.Value, channel.Unit);
                        break;
                    case 2:
                        value = String.format(Locale.getDefault(), "> %.2f %s", tmeas.Value, channel.Unit);
                        break;
                    case 3:
                        value = String.format(Locale.getDefault(), "< %.2f %s", tmeas.Value, channel.Unit);
                        break;
                    default:
                        // The static method has no fragment context, so the string is read through
                        // the application instance.
                        value = MarwisAppApplication.getInstance().getString(R.string.measval_na);
                        break;
                }
            } else {
                // Road temp is not available
                value = MarwisAppApplication.getInstance().getString(R.string.measval_na);
            }
        } else if(channel.MeasChannel_ID.Channel == 710) {
            // Channel 710 works the same way with the value of mCHThawDensity, but accepts only
            // selectors 1 and 2; selector 3 or any other gives the n/a text.
            MeasValue freezin = mMeasureValueSet.findByChannelID(mCHThawDensity);
            if (null != freezin) {
                // Th./Df. density is translated
                switch((int)measValue.Value) {
                    case 1:
                        value = String.format(Locale.getDefault(),"%.2f %s", freezin.Value, channel.Unit);
                        break;
                    case 2:
                        value = String.format(Locale.getDefault(),"> %.2f %s", freezin.Value, channel.Unit);
                        break;
                    default:
                        value = MarwisAppApplication.getInstance().getString(R.string.measval_na);
                        break;
                }
            } else {
                // Th./Df. density is not available
                value = MarwisAppApplication.getInstance().getString(R.string.measval_na);
            }
        }

        // If none of the special channels matched, this is still the plain formatted number from
        // the start of the method.
        return (value);
    }    // translateChannelVal()

    /**
     *  sets up channel list to display
     *  @param channels channel to set up
     */
    private void setChannelList(ArrayList<MeasChannel> channels) {
        // Clears and refills the same list object so the adapter, which holds that object, sees
        // the new channels.
        mMeasureChannels.clear();
        mMeasureChannels.addAll(channels);
        // Notify adapter to new data
        if(null != mChannelListAdapter) {
            // The whole list is refreshed because its size and order may have changed, which
            // per-item notifications cannot express.
            mChannelListAdapter.notifyDataSetChanged();
        }
    }    // setChannelList()

    /**
     *  blank value display
     */
    public void Blank() {
        // mMeasureChannels is null before onCreate, so calling Blank that early does nothing.
        if (null != mMeasureChannels) {
            for (int i = 0; i < mMeasureChannels.size(); i++) {
                // Set measure value to null
                mMeasureChannels.get(i).setMeasValue(null);
                // Notify adapter to respective display update
                if (null != mChannelListAdapter) {
                    // Each row is rebound and, with a null value, shows "---".
                    mChannelListAdapter.notifyItemChanged(i);
                }
            }
        }
    }    // Blank()

    /**
     *  updates value display
     */
    public void updateMeasValues(MeasValueSet measureValues) {

        // Stored first so that translateChannelVal, running during the rebinds below, finds
        // companion values in this set.
        mMeasureValueSet = measureValues;

        // Without an adapter (before onCreate or after onDestroy) the values are not copied onto
        // the channels at all; only the static set is updated.
        if (null != mChannelListAdapter) {
            for (int i = 0; i < mMeasureChannels.size(); i++) {
                MeasChannel channel = mMeasureChannels.get(i);
                MeasValue value = measureValues.findByChannelID(channel.MeasChannel_ID);
                // Channels missing from the set keep their previous value instead of being
                // cleared; Blank is the way to clear them.
                if (null != value) {
                    // Set measure value
                    channel.setMeasValue(value);
                }
                // Notify adapter to respective display update
                if (null != mChannelListAdapter) {
                    // Every row is notified, including rows whose value did not change, so
                    // companion-based texts are recomputed from the new set.
                    mChannelListAdapter.notifyItemChanged(i);
                }
            }
        }
    }    // updateMeasValues()

}
