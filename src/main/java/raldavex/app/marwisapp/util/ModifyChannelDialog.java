/*
 * Shows a form dialog that adds a measurement channel to the measurement database or edits one,
 * with fields for station, device address, channel number, name, unit, range, data type and
 * channel type. A factory stores the Bluetooth service and, in edit mode, the channel to edit.
 * onCreateDialog builds the form and fills it from that channel or from defaults, and onStart
 * installs the save handler that validates the fields and writes to the database. In add mode, a
 * text watcher enables a query button once the device address and channel number parse; clicking
 * it asks the connected station for that channel's info and refills the form.
 */
package raldavex.app.marwisapp.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import raldavex.app.marwisapp.R;
import raldavex.device.BluetoothService;
import raldavex.measure.DBMeasurement;
import raldavex.measure.MeasChannel;
import raldavex.measure.MeasChannelID;
import raldavex.measure.MeasStation;
import raldavex.measure.MeasStationSpinnerAdapter;
import raldavex.protocol.L2PUMB_ChannelType;
import raldavex.protocol.L2PUMB_DataType;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;
import raldavex.utils.DataTypeSpinnerAdapter;

public class ModifyChannelDialog extends DialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "ModifyCustomChannelD";

    /**
     * Channel being edited; null means the dialog adds a new channel. A successful device query
     * replaces it with the queried channel, which has UserEdit set.
     */
    private MeasChannel mMeasChannel = null;

    /**
     * Dialog built once by onCreateDialog and returned again on later calls, so a retained
     * instance keeps the same views and typed values.
     */
    private Dialog mMyDialog = null;
    private Spinner mSpinnerStation;
    private Spinner mSpinnerDataType;
    private Spinner mSpinnerChannelType;
    private TextView mChannelName;
    private TextView mChannelNumber;
    private TextView mChannelUnit;
    private TextView mChannelMinVal;
    private TextView mChannelMaxVal;
    private TextView mChannelDevice;
    private Button mBtnQuery;

    /**
     * Source of the measurement database and of the connected station. It is set only by
     * newInstance and not stored in the arguments, so it is null when the system re-creates the
     * fragment on its own.
     */
    private BluetoothService mBTService = null;

    /**
     * One watcher is shared by the device address and channel number fields, so an edit to either
     * one re-checks both.
     */
    private final ChannelDataHelper mChannelDataHelper = new ChannelDataHelper();

    /**
     * Add mode: with no channel, onCreateDialog preselects the current station and default type
     * codes.
     */
    public static ModifyChannelDialog newInstance(BluetoothService btService) {
        ModifyChannelDialog dialog = new ModifyChannelDialog();
        dialog.mBTService = btService;
        dialog.mMeasChannel = null;
        return dialog;
    }

    /**
     * Edit mode: the channel's station, device and number are shown but locked.
     */
    public static ModifyChannelDialog newInstance(BluetoothService btService, MeasChannel channel) {
        ModifyChannelDialog dialog = ModifyChannelDialog.newInstance(btService);
        dialog.mMeasChannel = channel;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeping the instance across configuration changes preserves mBTService and mMyDialog,
        // which are not written to the saved state.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        // Re-created from saved state without the retained instance, it has no service: it closes.
        if (mBTService == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // DialogFragment dismisses its dialog when its view is destroyed. Clearing the dismiss
        // message and listener keeps that dismissal from removing the retained fragment across a
        // configuration change.
        final Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
            try {
                dialog.setOnDismissListener(null);
            } catch (Exception ignored) {
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Buttons exist only once the dialog is shown, so the real save handler is set here.
        // Replacing the button's click listener keeps the dialog open on invalid input; it closes
        // only through the dismiss calls below.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            d.setCanceledOnTouchOutside(false);
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {

                int deviceAddr = 0;
                int channelNumber = 0;
                float minVal = 0;
                float maxVal = 0;
                String errorMessage = "";

                boolean valid = true;

                // Each field is parsed on its own, so every bad field adds its message to one
                // error text instead of stopping at the first.
                try {
                    deviceAddr = Integer.parseInt(mChannelDevice.getText().toString());
                } catch (NumberFormatException e) {
                    errorMessage += getResources().getString(R.string.error_deviceaddress_invalid);
                    valid = false;
                }
                try {
                    channelNumber = Integer.parseInt(mChannelNumber.getText().toString());
                } catch (NumberFormatException e) {
                    errorMessage += getResources().getString(R.string.error_channelnumber_invalid);
                    valid = false;
                }
                try {
                    minVal = Float.parseFloat(mChannelMinVal.getText().toString());
                } catch (NumberFormatException e) {
                    errorMessage += getResources().getString(R.string.error_channel_minval_invalid);
                    valid = false;
                }
                try {
                    maxVal = Float.parseFloat(mChannelMaxVal.getText().toString());
                } catch (NumberFormatException e) {
                    errorMessage += getResources().getString(R.string.error_channel_maxval_invalid);
                    valid = false;
                }

                // This check also runs when a parse failed, using the zero default. For example,
                // min 10 and max 5 fail here, and so do two unparsable bounds (0 >= 0).
                if (minVal >= maxVal) {
                    errorMessage += getResources().getString(R.string.error_channel_maxval_invalid);
                    valid = false;
                }

                // With no stations in the spinner nothing is selected, and the channel has no
                // station for its key.
                if (mSpinnerStation.getSelectedItem() == null) {
                    errorMessage += getResources().getString(R.string.error_stationaddress_invalid);
                    valid = false;
                }

                // If the input is valid but the database is missing, nothing is saved and the
                // dialog stays open without a message.
                DBMeasurement db = mBTService.getDBMeasurement();
                if (valid && db != null) {
                    // Looks up a stored channel with the same station, device address and number,
                    // the three values that form the channel's key.
                    MeasChannel channel = db.getMeasChannel(new MeasChannelID(((MeasStation) mSpinnerStation.getSelectedItem()).StationID, deviceAddr, channelNumber));
                    // A channel with the same station, device and number already exists. A channel
                    // read from the device (UserEdit false) is overwritten only from the dialog
                    // opened to edit it, where only its name can change; it keeps its types. All
                    // channels keep their ID, icon and flags and take the other fields from the form.
                    if (channel != null) { // update channel with the same ID
                        // Example: adding device 2, channel 100, where the device already reported
                        // that channel, is refused. Editing that device channel itself passes
                        // through to the update.
                        if (!channel.UserEdit && (mMeasChannel == null || mMeasChannel.UserEdit)) {
                            valid = false;
                            errorMessage += getResources().getString(R.string.error_channel_already_exists);
                        } else if (db.updateMeasChannel(new MeasChannel(channel.MeasChannel_ID.Station, channel.MeasChannel_ID.Device, channel.MeasChannel_ID.Channel, mChannelName.getText().toString(), mChannelUnit.getText().toString(), minVal, maxVal, channel.UserEdit ? ((L2PUMB_ChannelType.ChannelTypeCollection) mSpinnerChannelType.getSelectedItem()).ChannelType : channel.ChannelType, channel.UserEdit ? ((L2PUMB_DataType.DataTypeCollection) mSpinnerDataType.getSelectedItem()).DataType : channel.DataType, channel.IconResource, channel.isEnabled(), channel.isDisplayed(), channel.getDisplayOrder(), channel.UserEdit), true)) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.msg_channel_updated), Toast.LENGTH_LONG).show();
                            dismiss();
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.msg_database_error), Toast.LENGTH_LONG).show();
                        }
                    } else if (db.addMeasChannel(new MeasChannel(((MeasStation) mSpinnerStation.getSelectedItem()).StationID, deviceAddr, channelNumber, mChannelName.getText().toString(), mChannelUnit.getText().toString(), minVal, maxVal, ((L2PUMB_ChannelType.ChannelTypeCollection) mSpinnerChannelType.getSelectedItem()).ChannelType, ((L2PUMB_DataType.DataTypeCollection) mSpinnerDataType.getSelectedItem()).DataType, "ic_ch_unknown", true, true, 0, true))) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_channel_added), Toast.LENGTH_LONG).show();
                        dismiss();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_database_error), Toast.LENGTH_LONG).show();
                    }
                }

                // All validation and duplicate errors appear together in one non-cancelable alert
                // on top of the form, which stays open for correction.
                if (!valid) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Error");
                    builder.setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialog, id) -> {
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    private void updateChannelData() {
        this.updateChannelData(mMeasChannel);
    }

    private void updateChannelData(MeasChannel channel) {

        // Storing the channel first means a queried channel also becomes the current one, and the
        // save handler then treats it as a user channel.
        mMeasChannel = channel;
        if (mMeasChannel == null)
            return;

        // findPosition gives -1 when the value is not in the adapter; the spinner then keeps its
        // current item.
        MeasStationSpinnerAdapter stationAdapter = (MeasStationSpinnerAdapter) mSpinnerStation.getAdapter();
        int stationPos = stationAdapter.findPosition(mMeasChannel.MeasChannel_ID.Station);
        // The selection is posted to run later on the spinner instead of being set now. The posted
        // task also disables the station spinner, while the type spinners are set enabled.
        if (stationPos != -1)
            mSpinnerStation.post(new SelectSpinnerItem(mSpinnerStation, stationPos, false));

        DataTypeSpinnerAdapter dataTypeAdapter = (DataTypeSpinnerAdapter) mSpinnerDataType.getAdapter();
        int dataTypePos = dataTypeAdapter.findPosition((byte) mMeasChannel.DataType);
        if (dataTypePos != -1)
            mSpinnerDataType.post(new SelectSpinnerItem(mSpinnerDataType, dataTypePos, true));

        ChannelTypeSpinnerAdapter channelTypeAdapter = (ChannelTypeSpinnerAdapter) mSpinnerChannelType.getAdapter();
        int channelTypePos = channelTypeAdapter.findPosition((byte) mMeasChannel.ChannelType);
        if (channelTypePos != -1)
            mSpinnerChannelType.post(new SelectSpinnerItem(mSpinnerChannelType, channelTypePos, true));

        // Numbers are written back with Integer and Float toString, so the save handler can parse
        // them again.
        mChannelName.setText(mMeasChannel.Name);
        mChannelDevice.setText(Integer.toString(mMeasChannel.MeasChannel_ID.Device));
        mChannelNumber.setText(Integer.toString(mMeasChannel.MeasChannel_ID.Channel));
        mChannelMinVal.setText(Float.toString(mMeasChannel.MinValue));
        mChannelMaxVal.setText(Float.toString(mMeasChannel.MaxValue));
        mChannelUnit.setText(mMeasChannel.Unit);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A retained instance is asked again after a configuration change; returning the cached
        // dialog keeps its views and typed input.
        if (mMyDialog != null)
            return mMyDialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View content = inflater.inflate(R.layout.dialog_custom_channel_add, (ViewGroup) getView());
        mSpinnerStation = content.findViewById(R.id.channel_station);
        mChannelDevice = content.findViewById(R.id.channel_device);
        mChannelName = content.findViewById(R.id.channel_name);
        mChannelNumber = content.findViewById(R.id.channel_number);
        mSpinnerDataType = content.findViewById(R.id.channel_datatype);
        mSpinnerChannelType = content.findViewById(R.id.channel_channeltype);
        mChannelUnit = content.findViewById(R.id.channel_unit);
        mChannelMinVal = content.findViewById(R.id.channel_minval);
        mChannelMaxVal = content.findViewById(R.id.channel_maxval);
        mBtnQuery = content.findViewById(R.id.btn_query);

        // Requires mBTService and its database to be present; the station list comes from the
        // database.
        ArrayList<MeasStation> stations = mBTService.getDBMeasurement().getMeasStations();

        MeasStationSpinnerAdapter stationAdapter = new MeasStationSpinnerAdapter(getActivity(), stations);
        mSpinnerStation.setAdapter(stationAdapter);

        DataTypeSpinnerAdapter dataTypeAdapter = new DataTypeSpinnerAdapter(getActivity(), L2PUMB_DataType.Values);
        mSpinnerDataType.setAdapter(dataTypeAdapter);

        ChannelTypeSpinnerAdapter channelTypeAdapter = new ChannelTypeSpinnerAdapter(getActivity(), L2PUMB_ChannelType.Values);
        mSpinnerChannelType.setAdapter(channelTypeAdapter);

        // New Channel
        if (mMeasChannel == null) {

            // Add mode preselects the currently connected station and fixed default data and
            // channel type codes. When the station is found, the posted task locks the station
            // spinner to it.
            int stationPos = stationAdapter.findPosition(mBTService.getCurStationID());
            if (stationPos != -1)
                mSpinnerStation.post(new SelectSpinnerItem(mSpinnerStation, stationPos, false));

            int dataTypePos = dataTypeAdapter.findPosition((byte) 22);
            if (dataTypePos != -1)
                mSpinnerDataType.post(new SelectSpinnerItem(mSpinnerDataType, dataTypePos, true));

            int channelTypePos = channelTypeAdapter.findPosition((byte) 16);
            if (channelTypePos != -1)
                mSpinnerChannelType.post(new SelectSpinnerItem(mSpinnerChannelType, channelTypePos, true));


            // Only add mode watches these fields, so the query button is driven only when device
            // and number can be typed.
            mChannelNumber.addTextChangedListener(mChannelDataHelper);
            mChannelDevice.addTextChangedListener(mChannelDataHelper);

            builder.setTitle(R.string.title_dialog_add_custom_channel);
            // The empty listener only creates the button; onStart replaces its click handling.
            builder.setPositiveButton(R.string.add, (dialog, which) -> {
            });
        } else { // Update channel
            updateChannelData();

            // Station, device and number form the key, so changing them would point at a different
            // channel.
            mChannelNumber.setEnabled(false);
            mSpinnerStation.setEnabled(false);
            mChannelDevice.setEnabled(false);

            if (mMeasChannel.UserEdit) {
                builder.setTitle(R.string.title_dialog_edit_custom_channel);
            } else { // Edit existing Channel from the Device
                // A channel read from the device keeps its unit, range and types, and only its
                // name stays editable. This matches the save handler, which keeps the stored types
                // for such channels.
                builder.setTitle(R.string.title_dialog_edit_channel);
                mChannelUnit.setEnabled(false);

                mSpinnerStation.setEnabled(false);
                mChannelDevice.setEnabled(false);
                mChannelNumber.setEnabled(false);

                mChannelMaxVal.setEnabled(false);
                mChannelMinVal.setEnabled(false);
                mSpinnerChannelType.setEnabled(false);
                mSpinnerDataType.setEnabled(false);
            }
            builder.setPositiveButton(R.string.update, (dialog, which) -> {
            });
        }

        builder.setView(content);
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> getDialog().cancel());

        // Create the AlertDialog object and return it
        mMyDialog = builder.create();

        Window win = mMyDialog.getWindow();
        if (win != null)
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return mMyDialog;
    }

    /**
     * Click handler bound to the device address and channel number that were valid when it was
     * made; a new one replaces it after each edit.
     */
    private class QueryChannelInfoClickListener implements View.OnClickListener {

        private final int mDeviceAddr;
        private final int mChannelId;

        QueryChannelInfoClickListener(int deviceAddr, int channelId) {
            mDeviceAddr = deviceAddr;
            mChannelId = channelId;
        }

        @Override
        public void onClick(View view) {
            // Asks the currently connected station to read the channel info for this device
            // address and channel number.
            UMB_Request request = UMB_Request.Gen_ReadChannelInfo(new UMB_Address(new UInt16(mDeviceAddr)), mBTService.getCurConnStation().UMBStationAddr, new UInt16(mChannelId));
            UMB_Response response = mBTService.UMBQuery(request, 0x03FC, 3);
            // A null or invalid response leaves the form unchanged.
            if (response != null && response.isValid()) {
                UMB_Response.UMB_ChannelInfo info = response.getResponseData().getChannelInfo();
                // Builds a user channel at the current station from the reported name, unit, range
                // and types, with an empty icon name, and fills the form with it.
                MeasChannel channel = new MeasChannel(mBTService.getCurStationID(), mDeviceAddr, mChannelId, info.Name, info.UnitName, info.MinValue.getFloatValue(), info.MaxValue.getFloatValue(), info.ChannelType, info.DataType, "", true, true, 0, true);
                updateChannelData(channel);
            }
        }
    }

    private class ChannelDataHelper implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {  }

        @Override
        public void afterTextChanged(Editable s) {

            // Both fields are reparsed on every edit, whichever one changed; empty or non-numeric
            // text fails the parse.
            boolean valid = true;
            int deviceAddr = 0;
            int channelId = 0;


            try {
                deviceAddr = Integer.parseInt(mChannelDevice.getText().toString());
            } catch (Exception e) {
                valid = false;
            }
            try {
                channelId = Integer.parseInt(mChannelNumber.getText().toString());
            } catch (Exception e) {
                valid = false;
            }

            // Enable Query Button if DeviceAddr and ChannelId value is valid
            if (valid) {
                // Example: device 2 and number 100 bind a listener for (2, 100). Clearing either
                // field disables the button and drops the listener.
                mBtnQuery.setEnabled(true);
                mBtnQuery.setOnClickListener(new QueryChannelInfoClickListener(deviceAddr, channelId));
            } else {
                mBtnQuery.setEnabled(false);
                mBtnQuery.setOnClickListener(null);
            }
        }
    }

    private static class SelectSpinnerItem implements Runnable {

        private final Spinner mSpinner;
        private final int mIndex;
        private final boolean mEnabled;

        SelectSpinnerItem(Spinner spinner, int index, boolean enabled) {
            mSpinner = spinner;
            mIndex = index;
            mEnabled = enabled;
        }

        /**
         * Sets the item, then the enabled and clickable state together, so a spinner locked here
         * cannot be opened.
         */
        public void run() {
            mSpinner.setSelection(mIndex);
            mSpinner.setEnabled(mEnabled);
            mSpinner.setClickable(mEnabled);
        }
    }
}
