/*
 * Drives one device's BLE link, with each GATT step answered by a hook that starts the next one.
 * The order is connect, onConnectState, discoverServices, onDiscoverServices,
 * discoverCharacteristics, setNotify, onUpdateNotificationState, and then onUploadData for each
 * notification. The gatt handle, state and bStop are shared between the Android callbacks and the
 * helpers: a null gatt or a set bStop drops the data hooks, and dealloc clears gatt so that late
 * callbacks are ignored. A worker ends through postDisconnected or postWorkerOver, which tell the
 * manager and close the gatt.
 */
package cn.galvilio.icdevicemanager.manager.worker.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel.ICBlePWriteDataType;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs one device over Android's BluetoothGatt; its callbacks reach the on* hooks on the work
 * thread. A stopped worker only hears of its disconnection.
 */
public abstract class ICBaseWorker {
    /**
     * The standard client characteristic configuration descriptor (0x2902), which setNotify writes
     * to switch notifications on or off.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public static class ICBleWriteDataObject {
        public int eventId;
        public List<byte[]> datas;
    }

    public Context context;
    public ICDevice device;
    public ICScanDeviceInfo scanInfo;
    public ICUserInfo userInfo;
    /**
     * Starts disconnected and only the connection callback changes it; stop reads it to choose
     * between disconnecting first and ending at once.
     */
    public ICDeviceConnectState state = ICDeviceConnectState.ICDeviceConnectStateDisconnected;
    /**
     * Set by stop and never cleared; once it is true, dispatch drops every data hook.
     */
    public boolean bStop;
    /**
     * Null until connect and again after dealloc; the callbacks check it so that events arriving
     * after dealloc do nothing.
     */
    private BluetoothGatt gatt;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            ICThreadManager.shared().runOnWorkThread(() -> {
                // A worker that has already been dealloc'd ignores the event.
                if (gatt == null) return;
                state = connected ? ICDeviceConnectState.ICDeviceConnectStateConnected : ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                // A stopped worker gets no onConnectState. A disconnection ends it through
                // postDisconnected, and a reconnection is only recorded in state.
                if (!bStop) {
                    onConnectState(state, null);
                } else if (!connected) {
                    postDisconnected();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Passes the service UUIDs as strings in the order Android lists them, with a failed
            // status turned into an Exception.
            dispatch(() -> {
                List<String> uuids = new ArrayList<>();
                for (BluetoothGattService service : gatt.getServices()) {
                    uuids.add(service.getUuid().toString());
                }
                onDiscoverServices(uuids, error(status));
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor's characteristic is looked up here so that the hook gets the
            // characteristic model rather than the descriptor.
            BluetoothGattCharacteristic c = descriptor.getCharacteristic();
            dispatch(() -> onUpdateNotificationState(serviceOf(c), model(c), error(status)));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            dispatch(() -> onWriteResult(serviceOf(c), model(c), error(status)));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // Data hooks get the raw bytes and a null error.
            dispatch(() -> onUploadData(value, serviceOf(c), model(c), null));
        }

        // Before Android 13 the value comes in the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // On Android 13 and later the system calls the three-argument overload, which is
            // overridden above, so each notification is handled once.
            onCharacteristicChanged(g, c, c.getValue());
        }
    };

    private void dispatch(Runnable hook) {
        // gatt and bStop are checked when the task runs, not when it is posted, so a stop or
        // dealloc in between drops the hook.
        ICThreadManager.shared().runOnWorkThread(() -> {
            if (gatt != null && !bStop) hook.run();
        });
    }

    private static Exception error(int status) {
        // GATT_SUCCESS gives no error; any other status, say 8, becomes an Exception with the
        // message "GATT status 8".
        return status == BluetoothGatt.GATT_SUCCESS ? null : new Exception("GATT status " + status);
    }

    private static String serviceOf(BluetoothGattCharacteristic c) {
        return c.getService().getUuid().toString();
    }

    private static ICBleCharacteristicModel model(BluetoothGattCharacteristic c) {
        // Builds a fresh model on each call; property holds Android's bit mask, for example
        // PROPERTY_NOTIFY.
        ICBleCharacteristicModel model = new ICBleCharacteristicModel();
        model.characteristic = c.getUuid().toString();
        model.property = c.getProperties();
        return model;
    }

    private BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
        // Null when the service or the characteristic is absent. The UUID strings must parse, or
        // UUID.fromString throws IllegalArgumentException.
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    // Called by the device manager once the fields above are set.
    public abstract void initWorker();

    protected void connect() {
        // autoConnect false makes a direct connection attempt. The returned handle is kept so the
        // callbacks can tell that this worker is still live.
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.macAddr).connectGatt(context, false, callback);
    }

    protected void postReConnect() {
        // Reuses the handle from connect, so connect must have run before this.
        gatt.connect();
    }

    protected void cancelConnect() {
        // The result comes later, as onConnectionStateChange with a disconnected state.
        gatt.disconnect();
    }

    protected void discoverServices() {
        gatt.discoverServices();
    }

    protected void discoverCharacteristics(String serviceUuid) {
        // Runs synchronously: it reads the cached services and calls onDiscoverCharacteristics
        // right away with a null error. A missing service gives an empty list, not an error.
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        List<ICBleCharacteristicModel> models = new ArrayList<>();
        if (service != null) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                models.add(model(c));
            }
        }
        onDiscoverCharacteristics(serviceUuid, models, null);
    }

    // Also writes the client configuration; the result comes to onUpdateNotificationState.
    protected void setNotify(boolean enable, String serviceUuid, String characteristicUuid) {
        // A missing characteristic or a refused local switch only logs and returns, so no
        // onUpdateNotificationState follows for it.
        BluetoothGattCharacteristic c = characteristic(serviceUuid, characteristicUuid);
        if (c == null || !gatt.setCharacteristicNotification(c, enable)) {
            ICLoggerHandler.logWarn(device.macAddr, "notify failed: " + characteristicUuid);
            return;
        }
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    protected void writeData(byte[] data, String serviceUuid, String characteristicUuid, ICBlePWriteDataType type) {
        // Same as the five-argument form, with no pause.
        writeData(data, serviceUuid, characteristicUuid, type, 0);
    }

    // delayMs: a pause after the write
    protected void writeData(byte[] data, String serviceUuid, String characteristicUuid, ICBlePWriteDataType type, int delayMs) {
        // A missing characteristic only logs; nothing is written and no onWriteResult follows.
        BluetoothGattCharacteristic c = characteristic(serviceUuid, characteristicUuid);
        if (c == null) {
            ICLoggerHandler.logWarn(device.macAddr, "no characteristic " + characteristicUuid);
            return;
        }
        // WriteWithResponse maps to WRITE_TYPE_DEFAULT, which the device confirms; any other type
        // writes without a response.
        c.setWriteType(type == ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        c.setValue(data);
        gatt.writeCharacteristic(c);
        // SystemClock.sleep blocks the calling thread; with 0 it returns at once.
        SystemClock.sleep(delayMs);
    }

    /**
     * Stops the manager's one shared scan, which is global and not limited to this worker's
     * device.
     */
    protected void stopScan() {
        ICDeviceManager.shared().stopScan();
    }

    /**
     * Reaches the single manager through shared(), and the manager forwards the event to the app's
     * delegate.
     */
    protected void postWorkerEvent(ICWUploadEvent.ICWUploadEventType type, Object data) {
        ICDeviceManager.shared().onWorkerEvent(this, type, data);
    }

    protected void postWorkerOver() {
        ICDeviceManager.shared().onWorkerOver(this);
    }

    protected void postDisconnected() {
        // The disconnection is reported before the worker ends, so the app hears of it before the
        // gatt is closed.
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        postWorkerOver();
    }

    public void postFeedBackSettingEvent(Integer cmdId, ICConstant.ICSettingCallBackCode code) {
        // Only logs the result; nothing is forwarded to the delegate.
        ICLoggerHandler.logInfo(device.macAddr, "setting " + cmdId + ": " + code);
    }

    // A connected device is disconnected first; the worker is over once it is.
    public void stop() {
        // Set first, so the callback that cancelConnect triggers ends the worker through
        // postDisconnected rather than onConnectState.
        bStop = true;
        if (state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            cancelConnect();
        } else {
            postWorkerOver();
        }
    }

    public void dealloc() {
        // A second call finds gatt null and does nothing.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    public void onConnectState(ICDeviceConnectState state, Exception e) {
        // Default hook: connected moves on to service discovery and anything else ends the worker.
        // e is null on the callback path.
        if (state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            postDisconnected();
        }
    }

    public void onBleStateChange(ICConstant.ICBleState state) {
        // Power off ends the worker even if the link never came up; power on does nothing.
        if (state == ICConstant.ICBleState.ICBleStatePoweredOff) {
            postDisconnected();
        }
    }

    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo curUserInfo) {
        // Overrides should call this first so that userInfo holds the new value.
        userInfo = curUserInfo;
    }

    public void onSettingCmdEvent(Integer cmdId, ICSettingPublishEvent.ICSettingPublishCode code, Object data) {
    }

    public void onWriteResult(String serialUuid, ICBleCharacteristicModel characteristicModel, Exception e) {
    }

    /**
     * e is null unless the discovery status was not GATT_SUCCESS.
     */
    public abstract void onDiscoverServices(List<String> serialUuids, Exception e);

    /**
     * Called directly from discoverCharacteristics, so e is always null and the list may be empty.
     */
    public abstract void onDiscoverCharacteristics(String serialUuid, List<ICBleCharacteristicModel> characteristicModels, Exception e);

    /**
     * Follows the descriptor write that setNotify starts, with e set when the status failed.
     */
    public abstract void onUpdateNotificationState(String serialUuid, ICBleCharacteristicModel characteristicModel, Exception e);

    /**
     * Reached only through dispatch, with e always null and data holding the notification's raw
     * bytes.
     */
    public abstract void onUploadData(byte[] data, String serialUuid, ICBleCharacteristicModel characteristicModel, Exception e);
}
