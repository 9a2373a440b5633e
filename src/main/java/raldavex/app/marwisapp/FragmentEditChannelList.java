/*
 * Lists the measurement channels of the bound BluetoothService's current station and lets the user
 * add, edit and delete them. onCreate builds the adapter, binds the service and registers a local
 * broadcast receiver. The list is filled when the service connects and refilled whenever the
 * channel-list-changed broadcast arrives; both paths run the same query and hand its result to
 * setChannelList. Clicks and the menu open ModifyChannelDialog, a swipe on a user-edited channel
 * asks before deleting it in the database, and onDestroyView writes the adapter's list back when
 * the adapter reports a change.
 */
package raldavex.app.marwisapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import raldavex.app.marwisapp.util.MeasChannelListAdapter;
import raldavex.app.marwisapp.util.ModifyChannelDialog;
import raldavex.device.BluetoothService;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasChannel;
import raldavex.utils.AdvancedListViewTouchListener;
import raldavex.utils.OneShotItemClickListener;
import raldavex.utils.SyncToast;

/**
 * The receiver and the service connection reach the fragment only through weak references, so
 * neither keeps it alive while the platform still holds them.
 */
public class FragmentEditChannelList extends Fragment {
        /**
         * Kept so that onDestroy unregisters from the same manager the receiver was registered
         * with.
         */
        private LocalBroadcastManager   mBroadcastManager   = null;


        /**
         * Created in onCreate, before any view exists, and set to null in onDestroy;
         * setChannelList and onDestroyView check for null because callbacks can still arrive after
         * that.
         */
        private MeasChannelListAdapter  mAdapter    = null;

        /**
         * Created with the fragment and final, so the very instance registered in onCreate is the
         * one unregistered in onDestroy.
         */
        private final MyBroadcastReceiver     mBroadcastReceiver = new MyBroadcastReceiver(this);
        /**
         * The same instance must be passed to bindService and unbindService, which is why it is a
         * final field and not a local.
         */
        private final MyServiceConnection   mBTServiceConnection    = new MyServiceConnection(this);


        /**
         * No argument bundle is needed, since the station and its channels come from the service
         * once it is bound.
         */
        static public FragmentEditChannelList newInstance() {
            return new FragmentEditChannelList();
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Fragment lifetime / lifecycle
        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The cast throws ClassCastException if the fragment is hosted by any other activity.
            ActivityChannelConfig act = (ActivityChannelConfig) getActivity();
            mAdapter = new MeasChannelListAdapter(act, R.layout.listitem_custom_channel_list);

            mAdapter.setCustomChannelStyle(true);

            // Bind service
            Intent i = new Intent(getActivity(), BluetoothService.class);
            // The connection arrives asynchronously, so the list stays empty until
            // onServiceConnected fills it; BIND_AUTO_CREATE starts the service if it is not
            // running.
            getActivity().bindService(i, mBTServiceConnection,  Context.BIND_AUTO_CREATE);


            // Register broadcast receiver for modification of custom channel list
            mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            IntentFilter intentFilter = new IntentFilter();
            // This action string has to match the one compared in MyBroadcastReceiver.onReceive,
            // character for character.
            intentFilter.addAction("raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED");
            mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
        }

        @Override
        public void onDestroy() {
            // Unbinding and unregistering mirror the two registrations in onCreate and use the
            // same objects.
            getActivity().unbindService(mBTServiceConnection);

            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
            mBroadcastManager = null;

            // Cleared so that a late call to setChannelList or onDestroyView finds no adapter and
            // skips its work.
            mAdapter = null;

            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_channellist_edit, container, false);

            ListView listView = rootView.findViewById(R.id.channel_list);
            listView.setAdapter(mAdapter);

            listView.setOnItemClickListener( new OneShotItemClickListener(1000) {

                @Override
                public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
                    // Open the dialog for modifying the clicked channel
                    MeasChannel measChannel = (MeasChannel)parent.getItemAtPosition(position);

                    DialogFragment channelDialog;
                    // getService() returns null until onServiceConnected has run, and that null is
                    // passed to the dialog unchanged.
                    channelDialog = ModifyChannelDialog.newInstance( mBTServiceConnection.getService(), measChannel );
                    // Uses the add-channel title as tag, the same tag the add menu item uses for
                    // its dialog.
                    channelDialog.show( getFragmentManager(), getResources().getString(R.string.title_dialog_add_custom_channel) );
                }
            });


            // Create a ListView-specific touch listener. ListViews are given special treatment because
            // by default they handle touches for their list items... i.e. they're in charge of drawing
            // the pressed state (the list selector), handling list item clicks, etc.
            AdvancedListViewTouchListener touchListener =
                    new AdvancedListViewTouchListener(
                            listView,
                            new AdvancedListViewTouchListener.DismissCallbacks() {
                                // Swapping is refused for every position, and onSwap keeps the old
                                // position, so this listener never reorders the list.
                                @Override
                                public boolean canSwap(int position) {
                                    return false;
                                }

                                @Override
                                public int onSwap(int oldposition, int newposition) {
                                    return oldposition;
                                }

                                @Override
                                public boolean canDismiss(int position) {
                                    // Only channels whose UserEdit flag is set can be swiped away;
                                    // every other row rejects the gesture.
                                    MeasChannel ch = mAdapter.getItem(position);
                                    return  (ch.UserEdit);
                                }

                                @Override
                                public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                    // Each dismissed position gets its own confirmation dialog, so
                                    // a multi-row dismiss stacks several dialogs.
                                    for (int position : reverseSortedPositions) {
                                        MeasChannel ch = mAdapter.getItem(position);
                                        if (ch.UserEdit) {
                                            final MeasChannel chToDelete = ch;

                                            final BluetoothService service = mBTServiceConnection.getService();
                                            // Without a bound service or a database nothing
                                            // happens, and the swiped channel simply stays in the
                                            // list.
                                            if( service != null ) {
                                                if( service.getDBMeasurement() != null ) {

                                                    // Ask the user to confirm the deletion
                                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                                    alertBuilder.setTitle(R.string.title_dialog_delete_custom_channel);
                                                    // The channel name is appended on a new line, e.g.
                                                    // "…\r\n(Channel: Temp)", so the user sees which row
                                                    // is meant.
                                                    alertBuilder.setMessage(getResources().getString(R.string.ask_del_custom_channel) + "\r\n(Channel: " + ch.Name + ")");
                                                    alertBuilder.setPositiveButton(R.string.delete,
                                                            (dialog, which) -> {
                                                                // The channel is marked disabled in memory only once
                                                                // the user confirms.
                                                                chToDelete.setEnabled(false);
                                                                // The result only picks the toast; the adapter is
                                                                // not changed here, and the row changes only when
                                                                // setChannelList runs again, for example from the
                                                                // broadcast receiver.
                                                                if (service.getDBMeasurement().delMeasChannel(chToDelete.MeasChannel_ID)) {
                                                                    SyncToast.showToast(getActivity(), getResources().getString(R.string.msg_channel_deleted), Toast.LENGTH_LONG);
                                                                } else {
                                                                    SyncToast.showToast(getActivity(), getResources().getString(R.string.msg_channel_deletion_failed), Toast.LENGTH_LONG);
                                                                }
                                                            }
                                                    );
                                                    // Cancelling leaves the channel enabled, because
                                                    // setEnabled(false) runs only on the positive
                                                    // button.
                                                    alertBuilder.setNegativeButton(R.string.cancel,
                                                            (dialog, which) -> {
                                                                // Do Nothing
                                                            }
                                                    );
                                                    alertBuilder.create();
                                                    alertBuilder.show();
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onSwapFinished() {
                                    }
                            });

            listView.setOnTouchListener(touchListener);
            // Setting this scroll listener is required to ensure that during ListView scrolling,
            // we don't look for swipes.
            listView.setOnScrollListener(touchListener.makeScrollListener());

            // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
            // called.
            setHasOptionsMenu(true); // enable fragment options

            return rootView;
        }

        @Override
        public void onDestroyView() {
            // Check if there was a swap of a MeasChannels and if positively update it
            if ((mAdapter != null) && (mAdapter.needsUpdate())) {
                final BluetoothService service = mBTServiceConnection.getService();
                if( service != null ) {
                    if (service.getDBMeasurement() != null)
                        service.getDBMeasurement().updateMeasChannels(mAdapter.getChannelList());
                }
            }
            super.onDestroyView();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The menu is inflated and the action bar title set each time the menu is built; the
            // host must be an AppCompatActivity that has a support action bar.
            inflater.inflate(R.menu.menu_fragment_edit_channel_config, menu);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle( R.string.title_fragment_edit_channel_config );
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle item selection
            int id = item.getItemId();

            ActivityChannelConfig act = (ActivityChannelConfig) getActivity();

            // Adding is offered only once the service is connected; otherwise the item falls
            // through to super, which returns false for it.
            if( id == R.id.channel_add && mBTServiceConnection.getService() != null ) {  // Add channel option menu item was selected
                BluetoothService service = mBTServiceConnection.getService();
                DialogFragment channelDialog;
                // Called without a channel, unlike the click handler, so the dialog starts from an
                // empty channel.
                channelDialog = ModifyChannelDialog.newInstance(service);
                channelDialog.show(getFragmentManager(), getResources().getString(R.string.title_dialog_add_custom_channel));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //  MeasChannel Functions
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        private synchronized void setChannelList( ArrayList<MeasChannel> measChannelList ) {
            // synchronized on the fragment, so the clear-and-refill from the receiver and from the
            // connection cannot interleave.
            if( mAdapter != null ) {
                // The adapter is emptied and refilled in full, then notified once, so an empty
                // list leaves an empty view.
                mAdapter.clear();
                for (MeasChannel mc : measChannelList) {
                    mAdapter.add(mc);
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        //////////////////////////////////////////////////////////////////////////
        // Private use  and static inner class
        //////////////////////////////////////////////////////////////////////////
        // Handle MeasChannels Changed
        private static final class MyBroadcastReceiver extends BroadcastReceiver {
            /**
             * A static nested class holds no implicit reference to the fragment; with only this
             * weak one, a collected fragment makes onReceive return at once.
             */
            private final WeakReference<FragmentEditChannelList> mFragment;
            public MyBroadcastReceiver(FragmentEditChannelList fragment) {
                mFragment = new WeakReference<>(fragment);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                FragmentEditChannelList fragment = mFragment.get();
                if( fragment == null )
                    return;

                if (intent.getAction().equals("raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED")) {
                    // Broadcasts that arrive before the service is connected are ignored; the
                    // query is identical to the one in onServiceConnected, with the current
                    // station ID, 0, and the user-edit filter set to MEAS_CH_USEREDIT_TRUE.
                    if( fragment.mBTServiceConnection.getService() != null ) {
                        int stationID = fragment.mBTServiceConnection.getService().getCurStationID();
                        fragment.setChannelList(
                                fragment.mBTServiceConnection.getService().getDBMeasurement().getSortedMeasChannels(
                                        stationID,
                                        0,
                                        DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL,
                                        DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_TRUE,
                                        DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL));
                    }
                }
            }
        }

        private static final class MyServiceConnection implements ServiceConnection {
            private final WeakReference<FragmentEditChannelList> mFragment;
            MyServiceConnection(FragmentEditChannelList fragment) {
                mFragment = new WeakReference<>(fragment);
            }

            /**
             * Stays null until the first connection; onServiceDisconnected clears only mIsBound,
             * so getService keeps returning the last service it got.
             */
            private BluetoothService mService;
            boolean mIsBound = false;

            public void onServiceConnected(ComponentName className, IBinder service) {
                FragmentEditChannelList fragment = mFragment.get();
                if( fragment == null )
                    return;

                // The cast works only with the binder that BluetoothService returns, that is, a
                // BTConnServiceBinder.
                mService = ((BluetoothService.BTConnServiceBinder)service).getService();
                mIsBound = true;

                if(mService != null) {

                    // The fragment is filled for whichever station the service reports as current
                    // at the moment of connection.
                    int stationID = mService.getCurStationID();
                    fragment.setChannelList(
                            mService.getDBMeasurement().getSortedMeasChannels(
                                    stationID,
                                    0,
                                    DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL,
                                    DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_TRUE,
                                    DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL));
                }
            }

            /**
             * Called by the platform when the service's process goes away, not on unbindService.
             */
            public void onServiceDisconnected(ComponentName className) {
                mIsBound = false;
            }

            BluetoothService getService() {
                return mService;
            }
        }
}
