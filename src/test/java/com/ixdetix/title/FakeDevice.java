/*
 * Plays a BLE peripheral inside Robolectric's Bluetooth shadows. The constructor registers a GATT
 * connection interceptor on the remote device; when the app connects, it builds one service from
 * the uuids, puts a wrapper in front of the app's GATT callback to record writes, and reports the
 * connection. Tests then drive it with advertise, send, disconnect and the static bluetooth
 * switch, each of which idles the main looper so the app's posted work has run before any
 * assertion. gatt, app and notifier stay null until the app connects, so send and disconnect need
 * a connection first.
 */
package com.ixdetix.title;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * A BLE device in Robolectric's Bluetooth shadows: advertises, takes the app's GATT connection to
 * its service (uuids: the service, then its characteristics, the last notifying), keeps and answers
 * what is written.
 */
public class FakeDevice {
    /**
     * The value of every characteristic write in order, including one that a drop cuts off.
     */
    public final List<byte[]> written = new ArrayList<>();
    /**
     * Maps a written value to a notification reply; null means no reply.
     */
    public Function<byte[], byte[]> answer = data -> null;
    /**
     * Set from the last CCC descriptor write: true when its first byte is non-zero.
     */
    public boolean notifying;
    public boolean drop; // the link drops at the next write, before its result
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /**
     * The last characteristic built from the uuids, so the one the app is allowed notifications
     * on.
     */
    private BluetoothGattCharacteristic notifier;

    public static FakeDevice scale() {
        return new FakeDevice(AppTest.MAC, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
    }

    public FakeDevice(String mac, String... uuids) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // Runs when the app calls connectGatt on this device.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuids[0]), 0);
            for (int i = 1; i < uuids.length; i++) {
                // Properties 0x1C are write without response, write and notify; permission 0x10 is
                // write.
                notifier = new BluetoothGattCharacteristic(UUID.fromString(uuids[i]), 0x1C, 0x10);
                // The client characteristic configuration descriptor, which the app writes to
                // switch notifications.
                notifier.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x10));
                service.addCharacteristic(notifier);
            }
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notifier);
            // The app's own callback is kept and the wrapper put in its place, so each event
            // passes through here first.
            app = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    app.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    app.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // A first byte of 0 disables notifications; 0x01 in the enable value turns
                    // them on.
                    notifying = descriptor.getValue()[0] != 0;
                    app.onDescriptorWrite(gatt, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                    written.add(c.getValue());
                    // A drop is used once: the link is cut and the app gets neither this write's
                    // result nor a reply.
                    if (drop) {
                        drop = false;
                        shadowOf(gatt).notifyDisconnection(mac);
                        return;
                    }
                    app.onCharacteristicWrite(gatt, c, status);
                    byte[] reply = answer.apply(c.getValue());
                    // A reply comes on the notifying characteristic right after the write result.
                    if (reply != null) app.onCharacteristicChanged(gatt, notifier, reply);
                }
            });
            // Reported only after the wrapper is in place, so the app's callbacks pass through it
            // from the start.
            shadowOf(g).notifyConnection(mac);
        });
    }

    // Once, to the scans that run.
    public void advertise() {
        ScanResult result = new ScanResult(device, 1, 1, 0, 255, 127, -50, 0, null, 0);
        // Copied first, since a callback may stop its scan and remove itself while the loop runs.
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
        // Lets the work the app posted in response run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    public void send(byte... value) {
        // Goes straight to the app's callback, as if the scale had notified on its own.
        app.onCharacteristicChanged(gatt, notifier, value);
        ShadowLooper.idleMainLooper();
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        ShadowLooper.idleMainLooper();
    }

    public boolean isConnected() {
        // False before any connection, since only the interceptor sets gatt.
        return gatt != null && shadowOf(gatt).isConnected();
    }

    // As the system tells the apps.
    public static void bluetooth(boolean on) {
        // Setting the adapter alone tells nobody; the broadcast is what the app's receiver hears.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
    }
}
