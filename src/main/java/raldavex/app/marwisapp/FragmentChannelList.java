/*
 * Shows the enabled measurement channels of the Bluetooth service's current station in a
 * RecyclerView and lets the user remove, reorder and add them. The list loads once the service
 * binding connects and reloads whenever the local broadcast DB_CHANNEL_LIST_CHANGED arrives. Both
 * paths go through setChannelList, which refills the one mMeasChannels list the adapter was built
 * on. A swipe disables a channel and writes it at once, a drag renumbers display orders that
 * onPause writes back, and the add menu opens AddChannelDialog to enable a chosen disabled channel
 * in the database. The receiver and the service connection hold the fragment only weakly; onCreate
 * registers both, and onDestroy releases them.
 */
package raldavex.app.marwisapp;

import android.app.Dialog;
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
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import raldavex.app.marwisapp.util.MeasChannelListAdapter;
import raldavex.app.marwisapp.util.MeasChannelRecyclerViewAdapter;
import raldavex.device.BluetoothService;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasChannel;
import raldavex.utils.AdvancedRecyclerViewTouchListener;

public class FragmentChannelList extends Fragment {

	private final String TAG = "FragmentChannelList";
	
    private LocalBroadcastManager mBroadcastManager = null;
    /**
     * Created in the constructor, so they are final and exist before onCreate registers them;
     * their weak references mean the framework's hold on them does not keep a destroyed fragment
     * alive.
     */
    private final MyBroadcastReceiver mBroadcastReceiver;
    private final MyServiceConnection mBTServiceConnection;
    private MeasChannelRecyclerViewAdapter mAdapter;
    /**
     * The single list shared with mAdapter; it is cleared and refilled in place, never replaced,
     * so the adapter always sees the current contents.
     */
    private ArrayList<MeasChannel> mMeasChannels;
	private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

	public FragmentChannelList() {
		mBroadcastReceiver = new MyBroadcastReceiver(this);
		mBTServiceConnection = new MyServiceConnection(this);
	}
	
	public static FragmentChannelList newInstance() {
		return new FragmentChannelList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be an ActivityChannelConfig, or this cast throws.
		ActivityChannelConfig act=(ActivityChannelConfig)getActivity();
		mMeasChannels = new ArrayList<MeasChannel>();
		// Built here rather than in onCreateView, so the adapter and its list outlive view
		// re-creation; onCreateView only attaches it.
		mAdapter = new MeasChannelRecyclerViewAdapter(mMeasChannels);
		mAdapter.setCheckUserEditable(true);

		Intent intent = new Intent(act, BluetoothService.class);

		// Binding is asynchronous: the list stays empty until onServiceConnected loads it, and
		// every action that needs getService() is skipped until then.
		act.bindService(intent, mBTServiceConnection, Context.BIND_AUTO_CREATE);

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        // The action string must match the sender's exactly as written; only broadcasts sent
        // through LocalBroadcastManager in this process arrive.
        intentFilter.addAction("raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED");
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);

		setHasOptionsMenu(true);
		
		// set a custom title for the fragment
		ActionBar ab=((AppCompatActivity) getActivity()).getSupportActionBar();
		if(ab!=null) {
			ab.setTitle(R.string.title_fragment_channel_config);
		}
	}
	
	private static final class MyBroadcastReceiver extends BroadcastReceiver
	{
	    private final WeakReference<FragmentChannelList> mFragment;

	    public MyBroadcastReceiver(FragmentChannelList fragment) {
	        mFragment = new WeakReference<FragmentChannelList>(fragment);
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        FragmentChannelList fragment = mFragment.get();

	        // do not update if the fragment is gone
	        if (fragment==null) {
	            return;
	        }
	        String action = intent.getAction();
	        if(null==action) {
	        	return;
	        }
	        if ("raldavex.meausre.intent.action.DB_CHANNEL_LIST_CHANGED".equals(action)) {
	        	// A broadcast that arrives before the service connects is dropped; the load in
	        	// onServiceConnected then reads the current database state anyway.
	        	if(fragment.mBTServiceConnection.getService()!=null) {
		            int id = fragment.mBTServiceConnection.getService().getCurStationID();
		            // Fetches all channels of the current station, enabled or not; setChannelList
		            // keeps only the enabled ones.
		            fragment.setChannelList(fragment.mBTServiceConnection.getService().getDBMeasurement().getSortedMeasChannels(id, 0, 
		            		DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL,
		            		DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL,
		            		DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL));
	        	}
	        }
	    }
	}

	@Override
	public void onDestroy() {
		
        // Releases what onCreate registered and bound, once per fragment instance; setChannelList
        // checks for the adapter being null after this.
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        mBroadcastManager = null;
		
		getActivity().unbindService(mBTServiceConnection);
		mAdapter = null;
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_channellist, container, false);

		mRecyclerView = view.findViewById(R.id.channel_list);
		// Tells the RecyclerView that item changes do not alter its own size, so it can skip
		// relayouts of itself.
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		mRecyclerView.setAdapter(mAdapter);
		// no item animations
		mRecyclerView.setItemAnimator(null);
		
		// create touch listener with callback class
        AdvancedRecyclerViewTouchListener advancedDismissTouchListener =
                new AdvancedRecyclerViewTouchListener(mRecyclerView, new AdvancedRecyclerViewTouchListener.AdvancedCallbacks() {

                    @Override
                    public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions) {

                    	// Removing in the array's order keeps later indices valid only when they
                    	// run from high to low, as the name reverseSortedPositions states; e.g.
                    	// [5, 2] removes item 5 first, and index 2 still names the same channel.
                    	// Each removed channel is disabled and, with a service and database
                    	// present, written right away.
                    	for(int pos : reverseSortedPositions) {
                    		MeasChannel mc = mMeasChannels.get(pos);
                    		mc.setEnabled(false);
                    		mMeasChannels.remove(pos);
                    		mAdapter.notifyItemRemoved(pos);
                    		if(mBTServiceConnection.getService()!=null && mBTServiceConnection.getService().getDBMeasurement()!=null) {
                    			mBTServiceConnection.getService().getDBMeasurement().updateMeasChannel(mc, false);
                    		}
                    	}
                    }

                    @Override
                    public void onItemMoved(int oldPosition, int newPosition) {
                    	// Moves the channel, then renumbers every display order from 1 in list
                    	// order: moving A from 0 to 2 in [A, B, C] gives [B, C, A] with orders 1,
                    	// 2, 3. Nothing is written here; onPause writes the list only if
                    	// mAdapter.needsUpdate() is true then.
                    	MeasChannel mc = mMeasChannels.get(oldPosition);
                    	mMeasChannels.remove(oldPosition);
                    	mMeasChannels.add(newPosition, mc);
                    	int ord = 0;
                    	for(MeasChannel c : mMeasChannels) {
                    		c.setDisplayOrder(++ord);
                    	}
                		mAdapter.notifyDataSetChanged();
                    }
                    
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped away.
                        return true;
                    }
                    
                });
        
        advancedDismissTouchListener.setFloatingAlpha(0.4f);
        advancedDismissTouchListener.addViewPassID(R.id.channel_displayed);
        advancedDismissTouchListener.addViewSwapID(R.id.channel_icon);
        // The same listener object is registered three ways: for item touches, as an item
        // decoration and for scrolling.
        mRecyclerView.addOnItemTouchListener(advancedDismissTouchListener);
        mRecyclerView.addItemDecoration(advancedDismissTouchListener);
        mRecyclerView.addOnScrollListener(advancedDismissTouchListener.getScrollListener());
		
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Only view references are dropped; the list and adapter stay for the next onCreateView.
		mRecyclerView = null;
		mLayoutManager = null;

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// store the changed channel configuration
		if(mMeasChannels!=null && mAdapter.needsUpdate()) {
			if(mBTServiceConnection.getService()!=null && mBTServiceConnection.getService().getDBMeasurement()!=null) {
				mBTServiceConnection.getService().getDBMeasurement().updateMeasChannels(mMeasChannels);
			}
		}
		super.onPause();
	}

	private static final class MyServiceConnection implements ServiceConnection
	{
	    private final WeakReference<FragmentChannelList> mFragment;
	    boolean mIsBound = false;
	    private BluetoothService mService;

	    MyServiceConnection(FragmentChannelList fragment) {
	        mFragment = new WeakReference<FragmentChannelList>(fragment);
	    }

	    @Override
	    public void onServiceConnected(ComponentName name, IBinder binder)
	    {
	    	FragmentChannelList fragment = mFragment.get();
	        if (fragment==null) {
	            return;
	        }

	        // The cast expects the binder of BluetoothService's in-process binding; when the
	        // fragment is already gone, nothing is stored and getService() stays null.
	        mService = ((BluetoothService.BTConnServiceBinder) binder).getService();
        	mIsBound = true;
	        
	        if(mService!=null) {
	            int id = mService.getCurStationID();
	            // Same query as the broadcast path, so the first load and later reloads show the
	            // same set of channels.
	            fragment.setChannelList(mService.getDBMeasurement().getSortedMeasChannels(id, 
	            		0, 
	            		DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_ALL,
	            		DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL,
	            		DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL));
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	        mIsBound = false;
	    }
	    
	    BluetoothService getService() {
	        return mService;
	    }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_channel_config, menu);
		// Setting the title here as well as in onCreate restores it whenever the menu is rebuilt.
		ActionBar ab=((AppCompatActivity) getActivity()).getSupportActionBar();
		if(ab!=null) {
			ab.setTitle(R.string.title_fragment_channel_config);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    ActivityChannelConfig ctx = (ActivityChannelConfig) getActivity();
	    // Before the service connects, the add item falls through to the default handling and no
	    // dialog opens; the dialog's tag is the localized title string.
	    if (id == R.id.channel_add && mBTServiceConnection.getService()!=null) {
            AddChannelDialog dialog = AddChannelDialog.newInstance(mBTServiceConnection.getService());
            dialog.show(getFragmentManager(), getResources().getString(R.string.title_dialog_add_channel));
            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

    /**
     * Synchronized on the fragment; a null list leaves the current one as it is, and disabled
     * channels are filtered out.
     */
    private synchronized void setChannelList(ArrayList<MeasChannel> channelList) {
		if(channelList!=null) {
				mMeasChannels.clear();
				for(MeasChannel ch : channelList) {
					if(ch.isEnabled()) {
						mMeasChannels.add(ch);
					}
				}
				if(mAdapter!=null) {
				    mAdapter.notifyDataSetChanged();
				}
		}
    }
	
	/**
	 * Static, so the framework can re-create it without an outer fragment instance.
	 */
	public static class AddChannelDialog extends DialogFragment {
		
		private BluetoothService mBTService;
	    
	    // The live service is kept in a field, not in the arguments, so it is never saved with the
	    // activity's state; a dialog re-created without its retained instance lists nothing.
	    static AddChannelDialog newInstance(BluetoothService bt) {
	    	AddChannelDialog f = new AddChannelDialog();
	        f.mBTService = bt;
	        return f;
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
			// Retention keeps this instance, and with it mBTService, through activity re-creation
			// such as a rotation.
			setRetainInstance(true);
			super.onCreate(savedInstanceState);
	    }
	    
	    @Override
		public void onDestroyView() {
			// keep the retained dialog from being dismissed with the view
			if (getDialog() != null && getRetainInstance()) {
				getDialog().setDismissMessage(null);
			}
			super.onDestroyView();
		}

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	LayoutInflater inflater = getActivity().getLayoutInflater();
        	int id;

        	View v = inflater.inflate(R.layout.dialog_channel_add, (ViewGroup)getView());
        	// Without a service the view gets no list, so the dialog offers only its title and
        	// Cancel.
        	if(mBTService!=null) {
        		id = mBTService.getCurStationID();
                // Queried with MEAS_CH_ENABLE_DISABLED, so only the station's channels that are
                // not enabled yet are offered.
                ArrayList<MeasChannel> channellist = MeasChannel.toArrayList(mBTService.getDBMeasurement().getMeasChannels(id, 
                		0, 
                		DBMeasurement.MEAS_CH_ENABLE_FILTER.MEAS_CH_ENABLE_DISABLED,
                		DBMeasurement.MEAS_CH_USEREDIT_FILTER.MEAS_CH_USEREDIT_ALL,
                		DBMeasurement.MEAS_CH_DISPLAYED_FILTER.MEAS_CH_DISPLAYED_ALL));
            	MeasChannelListAdapter adapter=new MeasChannelListAdapter(getActivity(), channellist);
            	adapter.setHideDisplayButtonOption(true);
            	ListView listview=v.findViewById(R.id.channel_select);
            	listview.setAdapter(adapter);
				listview.setOnItemClickListener( (parent, view, position, id1) -> {
					
					MeasChannel mc=(MeasChannel)parent.getAdapter().getItem(position);
					if(mc!=null) {
						// Only items whose class is exactly MeasChannel are handled; subclass
						// instances are ignored and the dialog stays open.
						if(mc.getClass().equals(MeasChannel.class)) {
				            if(mBTService!=null){
				            	mc.setEnabled(true);
				            	// The channel is enabled and given display order 0xFF before it is
				            	// written; the dialog closes even when there is no database, and
				            	// then nothing is saved.
				            	mc.setDisplayOrder(0xFF);
				            	if(mBTService.getDBMeasurement()!=null) {
				            		mBTService.getDBMeasurement().updateMeasChannel(mc, true);
				            	}
				            	getDialog().dismiss();
				            }
						}
					}
				});
        	}
        	builder.setTitle(R.string.title_dialog_add_channel);
			builder.setView(v);  //fill AlertDialog with custom view v
	        builder.setNegativeButton(R.string.cancel, (dialog, id1) -> {
	        	   // Closes the dialog without changing any channel.
	        	   getDialog().cancel();
	        	});
	        return builder.create();
	    }
	}
}
