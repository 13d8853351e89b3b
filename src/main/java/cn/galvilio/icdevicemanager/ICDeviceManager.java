/*
 * Keeps one process-wide manager that records scan results by MAC, runs one worker per device and
 * relays the workers' events and Bluetooth power changes to the app's delegate. Scan results land
 * in scanInfos, and startWorker hands the matching entry, or a default one, to a new worker
 * together with the application context and the current user info. Workers reach back into
 * onWorkerEvent and onWorkerOver through shared(), so they only ever talk to this instance. The
 * delegate must be set before initMgrWithConfig, which calls it at once, and initMgrWithConfig
 * must run before addDevice, or workers get a null context.
 */
package cn.galvilio.icdevicemanager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.galvilio.icdevicemanager.callback.ICScanDeviceDelegate;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.manager.worker.ota.ICSkipOTAWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's entry: scans, runs a worker for each added device, keeps the user's info, and reports
 * Bluetooth state and the workers' events to the delegate.
 */
public class ICDeviceManager {
    /**
     * Created lazily by shared(); workers reach the same instance that way.
     */
    private static ICDeviceManager instance;

    private Context context;
    private ICDeviceManagerDelegate delegate;
    private ICScanDeviceDelegate scanDelegate;
    private ICUserInfo userInfo;
    /**
     * One worker per MAC address. addDevice skips a MAC that is already here, upgradeDevice takes
     * over the entry, and onWorkerOver removes the entry by the worker it holds.
     */
    private final Map<String, ICBaseWorker> workers = new HashMap<>();
    /**
     * Last scan result per MAC. A later advertisement from the same MAC overwrites the entry, and
     * nothing here removes entries.
     */
    private final Map<String, ICScanDeviceInfo> scanInfos = new HashMap<>();

    /**
     * Builds a fresh ICScanDeviceInfo for each advertisement, so the defaults (empty name, connect
     * type) hold unless the record says otherwise.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ICScanDeviceInfo info = new ICScanDeviceInfo();
            info.macAddr = result.getDevice().getAddress();
            // getScanRecord may be null, and a record without a name leaves the default empty
            // broadcastName in place.
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            if (name != null) {
                info.broadcastName = name;
            }
            // Non-connectable advertisers are marked broadcast-only; connectable ones keep the
            // default connect type.
            if (!result.isConnectable()) {
                info.communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast;
            }
            scanInfos.put(info.macAddr, info);
            // scanDelegate is whatever the most recent scanDevice call passed.
            scanDelegate.onScanResult(info);
        }
    };

    private final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Transitional states (turning on, turning off) and the ERROR default are ignored, so
            // the delegate and workers only see a settled on or off.
            if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) {
                return;
            }
            ICBleState bleState = state == BluetoothAdapter.STATE_ON
                    ? ICBleState.ICBleStatePoweredOn : ICBleState.ICBleStatePoweredOff;
            delegate.onBleState(bleState);
            // Iterates a copy because a worker told of power off posts its disconnection, and
            // onWorkerOver then removes it from workers during the loop.
            for (ICBaseWorker worker : new ArrayList<>(workers.values())) {
                worker.onBleStateChange(bleState);
            }
        }
    };

    public static ICDeviceManager shared() {
        if (instance == null) {
            instance = new ICDeviceManager();
        }
        return instance;
    }

    // What BLE scanning and connecting need at the running SDK level.
    private static String[] blePermissions() {
        // Android 12 (VERSION_CODES.S) and later use the runtime Bluetooth permissions; older
        // versions need fine location for BLE scans.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Returns false at the first permission not granted, so true means all of them are granted.
     */
    public static boolean checkBlePermission(Context context) {
        for (String permission : blePermissions()) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestBlePermission(Activity activity) {
        // The request code is 1; the grant result arrives in the activity's
        // onRequestPermissionsResult with that code.
        activity.requestPermissions(blePermissions(), 1);
    }

    public void setDelegate(ICDeviceManagerDelegate delegate) {
        this.delegate = delegate;
    }

    // Reports the start (a success when the phone has Bluetooth), then the Bluetooth state.
    public void initMgrWithConfig(ICDeviceManagerConfig config) {
        // A repeated call unregisters the receiver from the previous context before registering it
        // again, so each Bluetooth state change is reported once.
        if (context != null) {
            context.unregisterReceiver(bleStateReceiver);
        }
        // Keeps the application context rather than the caller's, so a config built with an
        // Activity does not tie this singleton to that Activity.
        context = config.context.getApplicationContext();
        context.registerReceiver(bleStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        boolean hasBle = BluetoothAdapter.getDefaultAdapter() != null;
        delegate.onInitFinish(hasBle);
        // No adapter gives Unknown; otherwise isBLEEnable decides. Example: an adapter that is
        // present but disabled gives onInitFinish(true), then PoweredOff.
        delegate.onBleState(!hasBle ? ICBleState.ICBleStateUnknown
                : isBLEEnable() ? ICBleState.ICBleStatePoweredOn : ICBleState.ICBleStatePoweredOff);
    }

    public boolean isBLEEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Null when the adapter is missing or off, so scanDevice and stopScan do nothing in that case.
     */
    private BluetoothLeScanner scanner() {
        return isBLEEnable() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
    }

    public void scanDevice(ICScanDeviceDelegate scanDelegate) {
        this.scanDelegate = scanDelegate;
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            // Scans with no filters or settings, so every advertiser Android reports reaches
            // scanCallback.
            scanner.startScan(scanCallback);
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * A device that is already in workers keeps its worker. The callback reports success either
     * way, including on a repeated add.
     */
    public void addDevice(ICDevice device, ICConstant.ICAddDeviceCallBack callBack) {
        if (!workers.containsKey(device.macAddr)) {
            startWorker(new ICWeightScaleWorker(), device);
        }
        callBack.onCallBack(device, ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeSuccess);
    }

    public void removeDevice(ICDevice device, ICConstant.ICRemoveDeviceCallBack callBack) {
        // An unknown MAC just skips the stop, and success is still reported. Because the entry is
        // removed here first, the worker's later onWorkerOver finds nothing to remove but still
        // closes the gatt.
        ICBaseWorker worker = workers.remove(device.macAddr);
        if (worker != null) {
            worker.stop();
        }
        callBack.onCallBack(device, ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess);
    }

    /**
     * Takes the map entry for the device's MAC, so later events and removeDevice reach this
     * upgrade worker.
     */
    public void upgradeDevice(ICDevice device, String filePath) {
        ICSkipOTAWorker worker = new ICSkipOTAWorker();
        worker.otaFilePath = filePath;
        startWorker(worker, device);
    }

    /**
     * All fields are set before initWorker, because a worker may connect from initWorker and needs
     * context, device and userInfo by then. The map entry is added first, so a worker that ends
     * during initWorker is removed again by onWorkerOver.
     */
    private void startWorker(ICBaseWorker worker, ICDevice device) {
        ICScanDeviceInfo scanInfo = scanInfos.get(device.macAddr);
        worker.context = context;
        worker.device = device;
        // A device not found in scanInfos gets a default info, with an empty name and the connect
        // type.
        worker.scanInfo = scanInfo != null ? scanInfo : new ICScanDeviceInfo();
        worker.userInfo = userInfo;
        workers.put(device.macAddr, worker);
        worker.initWorker();
    }

    public void updateUserInfo(ICUserInfo userInfo) {
        ICUserInfo old = this.userInfo;
        // The field is updated first, so workers started later get the new info, while current
        // workers receive both the old and the new.
        this.userInfo = userInfo;
        for (ICBaseWorker worker : workers.values()) {
            worker.onUpdateUserInfo(old, userInfo);
        }
    }

    public void onWorkerEvent(ICBaseWorker worker, ICWUploadEventType type, Object data) {
        // Connected and DisConnected are decided by type alone. Any other type is routed by the
        // class of the data, and data that matches no branch is dropped without notice.
        if (type == ICWUploadEventType.ICWUploadEventTypeConnected) {
            delegate.onDeviceConnectionChanged(worker.device, ICDeviceConnectState.ICDeviceConnectStateConnected);
        } else if (type == ICWUploadEventType.ICWUploadEventTypeDisConnected) {
            delegate.onDeviceConnectionChanged(worker.device, ICDeviceConnectState.ICDeviceConnectStateDisconnected);
        } else if (data instanceof ICWeightData) {
            delegate.onReceiveWeightData(worker.device, (ICWeightData) data);
        } else if (data instanceof ICWeightCenterData) {
            delegate.onReceiveWeightCenterData(worker.device, (ICWeightCenterData) data);
        } else if (data instanceof Map && Integer.valueOf(5).equals(((Map<?, ?>) data).get("type"))) {
            Map<?, ?> upload = (Map<?, ?>) data;
            // Expects "status" to hold an ICUpgradeStatus and "percent" an Integer; a null percent
            // throws when it is unboxed to int.
            delegate.onReceiveUpgradePercent(worker.device, (ICConstant.ICUpgradeStatus) upload.get("status"), (Integer) upload.get("percent"));
        }
    }

    public void onWorkerOver(ICBaseWorker worker) {
        // Removes by value because the worker may no longer be under its MAC, and dealloc closes
        // its gatt in either case.
        workers.values().remove(worker);
        worker.dealloc();
    }
}
