/*
 * Shows the stations in a ListView whose adapter wraps mStations directly, so mStations is the one
 * list both the fragment and the adapter read. newInstance fills it before any view exists, and
 * handleDeviceListUpdate refills it in place and then notifies the adapter if a view is showing. A
 * tap looks up the station at the tapped position and passes it to the host activity.
 */
package raldavex.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import raldavex.app.marwisapp.R;

/**
 * The list of stations with name, address and whether each is connected. A tap on a station
 * calls the host activity's FragmentDeviceListInterface.onDeviceClick.
 */
public class FragmentDeviceList extends Fragment {

    private static final String TAG = "FragmentDeviceList";

    /** Implemented by the activity that shows the list. */
    public interface FragmentDeviceListInterface {
        void onDeviceClick(BluetoothStation station);
    }

    /**
     * Only ever cleared and refilled, never replaced, because the adapter keeps a reference to
     * this exact list.
     */
    private final ArrayList<BluetoothStation> mStations = new ArrayList<>();
    private StationAdapter mAdapter;

    public static FragmentDeviceList newInstance(ArrayList<BluetoothStation> stations) {
        FragmentDeviceList fragment = new FragmentDeviceList();
        if (stations != null) {
            fragment.mStations.addAll(stations);
        }
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        ListView listView = view.findViewById(R.id.device_list);
        mAdapter = new StationAdapter(requireContext(), mStations);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The size check skips a tap on a position the list no longer has; a host that does
            // not implement the interface gets no callback.
            if (getActivity() instanceof FragmentDeviceListInterface && position < mStations.size()) {
                ((FragmentDeviceListInterface) getActivity()).onDeviceClick(mStations.get(position));
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // With no adapter, a later update only refills mStations, and the next onCreateView builds
        // an adapter over that content.
        mAdapter = null;
        super.onDestroyView();
    }

    /** Shows the given stations (call on the main thread). */
    public void handleDeviceListUpdate(ArrayList<BluetoothStation> stations) {
        // Copying before clearing keeps the content when the caller passes mStations itself;
        // clearing first would empty the source too.
        ArrayList<BluetoothStation> copy = (stations != null) ? new ArrayList<>(stations) : new ArrayList<>();
        mStations.clear();
        mStations.addAll(copy);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private static final class StationAdapter extends ArrayAdapter<BluetoothStation> {

        StationAdapter(Context context, ArrayList<BluetoothStation> stations) {
            super(context, R.layout.listitem_device, stations);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one and inflates a new one only
            // otherwise.
            View row = (convertView != null) ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.listitem_device, parent, false);
            BluetoothStation station = getItem(position);
            ((TextView) row.findViewById(R.id.device_name)).setText(station.getName());
            ((TextView) row.findViewById(R.id.device_address)).setText(station.BTDevice.getAddress());
            ((TextView) row.findViewById(R.id.device_connected)).setText(
                    station.isConnected() ? R.string.device_connected : R.string.device_not_connected);
            return row;
        }
    }
}
