// Stand-in for the MARWIS sensor station: the Robolectric shadow of BluetoothDevice that gives each
// RFCOMM socket to the registered MarwisStation of that address and lets removeBond unbond it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * ShadowBluetoothDevice hands out one shared socket that stays closed after its first close; a
 * station gives a fresh socket to each connection instead, with the station attached to its pipes.
 * A station whose bond was removed refuses the connection.
 */
@Implements(BluetoothDevice.class)
public class ShadowStationDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice mDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        MarwisStation station = MarwisStation.find(mDevice.getAddress());
        if (station == null) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ClassParameter.from(BluetoothDevice.class, mDevice));
        if (!station.isBonded()) {
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            shadow.setConnectException(new IOException("not paired"));
            socket.close();
            return socket;
        }
        station.attach(socket);
        return socket;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        boolean removed = super.removeBond();
        MarwisStation station = MarwisStation.find(mDevice.getAddress());
        if (removed && station != null) {
            station.setBonded(false);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> bonded = new HashSet<>();
            if (adapter.getBondedDevices() != null) {
                bonded.addAll(adapter.getBondedDevices());
            }
            bonded.remove(mDevice);
            shadowOf(adapter).setBondedDevices(bonded);
            Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
        return removed;
    }
}
