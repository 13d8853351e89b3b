/*
 * Receives SDK callbacks for Bluetooth state, scanning, device adding, connection and
 * measurements, and turns the ones it handles into JSON messages {code, status, data} sent to the
 * page through the manager's executeBodyFatJs. The first scan result with a MAC stops scanning and
 * is added; a connect stores the device, a disconnect clears it and rescans. The device field is
 * shared state read by BodyFatManager.finishConnect through getDevice. Codes 1001 to 1004 tell the
 * page which event a message reports.
 */
package com.ixdetix.title.device.bodyFatScale;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.ICDeviceManagerDelegate;
import cn.galvilio.icdevicemanager.callback.ICScanDeviceDelegate;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 描述：设备管理代理
 * ICDeviceManagerDelegate 蓝牙状态回调
 * ICScanDeviceDelegate    搜索周边设备回调
 * ICAddDeviceCallBack     绑定回调
 */
public class DeviceManagerDelegate implements ICDeviceManagerDelegate, ICScanDeviceDelegate, ICConstant.ICAddDeviceCallBack {
    private final Context mCt;
    private final IBodyFatManager fatManager;
    public static final String TAG = "体脂称";
    //code
    private static final int BLE_CODE = 1001;          //蓝牙是否开启
    private static final int CONNECT_CODE = 1002;      //连接断开
    private static final int BODY_FAT_CODE = 1003;   //身体体脂数据
    private static final int BODY_BALANCE_CODE = 1004; //重心数据
    /**
     * Set on a connect or a successful add, cleared on a failed add or any non-connected state;
     * null means there is no device to remove.
     */
    private ICDevice device;

    /**
     * Stored through the IBodyFatManager interface; context is the manager's application context,
     * used to open the Bluetooth enable screen.
     */
    public DeviceManagerDelegate(Context context, BodyFatManager fatManager) {
        mCt = context;
        this.fatManager = fatManager;
    }

    /**
     * 初始化设备管理类完成回调
     *
     * @param success 是否成功
     */


    @Override
    public void onInitFinish(boolean success) {
        // Forwards the SDK init result to the page's init callback.
        if (fatManager != null) {
            fatManager.initSdkResult(success);
        }
    }

    /**
     * 蓝牙状态改变
     *
     * @param bleState 已打开或者关闭
     */
    @Override
    public void onBleState(ICConstant.ICBleState bleState) {
        // Powered on reports 1001 with status true and tries a scan, which isCanScan may block;
        // powered off reports false and opens the system enable-Bluetooth request, with NEW_TASK
        // because the context is not an Activity; any other state only reports false.
        if (bleState == ICConstant.ICBleState.ICBleStatePoweredOn) {
            executeJs(BLE_CODE, true, null);
            //蓝牙已打开 开始搜索设备
            fatManager.startScanDevice();
        } else if (bleState == ICConstant.ICBleState.ICBleStatePoweredOff) {
            executeJs(BLE_CODE, false, null);
            //蓝牙未打开,立马呼起 打开蓝牙权限
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mCt.startActivity(intent);
        } else {
            executeJs(BLE_CODE, false, null);
        }

    }

    /**
     * 连接状态改变
     * 连接断开尝试继续搜索连接
     *
     * @param device  连接的设备
     * @param iState  状态
     */
    @Override
    public void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState iState) {
        // Any state other than connected counts as lost: the device is cleared, the page gets 1002
        // with status false, and scanning restarts unless finishConnect has blocked it.
        if (iState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            executeJs(CONNECT_CODE, true, getConnectObj(true, device.getMacAddr(), null));
            this.device = device;
        } else {
            this.device = null;
            executeJs(CONNECT_CODE, false, getConnectObj(false, null, null));
            fatManager.startScanDevice();
        }
    }


    /**
     * 扫描结果回调
     *
     * @param scanDeviceInfo 扫描到的设备信息
     */
    @Override
    public void onScanResult(ICScanDeviceInfo scanDeviceInfo) {
        // No filter on device type or name: the first result with a non-empty MAC stops the scan
        // and is added, so one device is handled per scan.
        if (!TextUtils.isEmpty(scanDeviceInfo.getMacAddr())) {
            //关闭扫描
            ICDeviceManager.shared().stopScan();
            //进行绑定
            fatManager.connectDevice(scanDeviceInfo.getMacAddr());
        }

    }

    /**
     * 绑定设备回调
     */
    @Override
    public void onCallBack(ICDevice icDevice, ICConstant.ICAddDeviceCallBackCode icAddDeviceCallBackCode) {
        // Result of the addDevice started by connectDevice; any code other than success clears the
        // device.
        if (icAddDeviceCallBackCode == ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeSuccess) {
            this.device = icDevice;
        } else {
            this.device = null;
        }
    }

    /**
     * Step-by-step progress is dropped; only the finished weight and centre data below reach the
     * page.
     */
    @Override
    public void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object o) {

    }

    /**
     * 测量完成数据
     */
    @Override
    public void onReceiveWeightData(ICDevice device, ICWeightData weightData) {
        // fastjson turns the SDK bean into a JSONObject, sent as data under code 1003.
        executeJs(BODY_FAT_CODE, true, (JSONObject) JSON.toJSON(weightData));
    }

    /**
     * 重心数据
     */
    @Override
    public void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData weightCenterData) {
        // Same conversion as weight data, under code 1004.
        executeJs(BODY_BALANCE_CODE, true, (JSONObject) JSON.toJSON(weightCenterData));
    }


    @Override
    public void onReceiveDebugData(ICDevice icDevice, int i, Object o) {

    }

    @Override
    public void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo) {

    }

    /******************************************************** 身高尺 **************************************************************/
    /**
     * 身高尺数据回调
     */
    @Override
    public void onReceiveRulerData(ICDevice icDevice, ICRulerData icRulerData) {

    }

    /**
     * 身高尺历史数据回调
     */
    @Override
    public void onReceiveRulerHistoryData(ICDevice icDevice, ICRulerData icRulerData) {

    }

    /**
     * 身高尺的测量单位回调
     *
     * @param icDevice device
     * @param icRulerUnit unit
     */
    @Override
    public void onReceiveRulerUnitChanged(ICDevice icDevice, ICConstant.ICRulerUnit icRulerUnit) {

    }

    /**
     * 身高尺测量模式回调
     */
    @Override
    public void onReceiveRulerMeasureModeChanged(ICDevice icDevice, ICConstant.ICRulerMeasureMode icRulerMeasureMode) {

    }

    /******************************************************** 身高尺 **************************************************************/


    /**
     * 执行js代码
     */
    private void executeJs(int code, boolean isSuccess, JSONObject obj) {
        // Wraps every message in the same envelope; e.g. a power-off becomes code 1001, status
        // false and no data, serialized with fastjson and handed to executeBodyFatJs for escaping.
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("status", isSuccess);
        object.put("data", obj);
        fatManager.executeBodyFatJs(object.toJSONString());

    }

    /**
     * Callers here always pass null for the name, so only status and mac carry values.
     */
    private JSONObject getConnectObj(boolean isConnect, String deviceMacAddress, String deviceName) {
        JSONObject object = new JSONObject();
        object.put("status", isConnect);
        object.put("mac", deviceMacAddress);
        object.put("name", deviceName);
        return object;
    }

    /**
     * Read by BodyFatManager.finishConnect to remove the current device.
     */
    public ICDevice getDevice() {
        return device;
    }

    /**
     * The remaining callbacks for coordinates, kitchen scale, skip rope, upgrade, history and unit
     * changes do nothing.
     */
    @Override
    public void onReceiveCoordData(ICDevice device, ICCoordData coordData) {

    }

    @Override
    public void onReceiveHistorySkipData(ICDevice device, ICSkipData skipData) {

    }

    @Override
    public void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData kitchenScaleData) {

    }

    @Override
    public void onReceiveKitchenScaleUnitChanged(ICDevice device, ICConstant.ICKitchenScaleUnit unit) {

    }

    @Override
    public void onReceiveSkipBattery(ICDevice device, int battery) {

    }

    @Override
    public void onReceiveSkipData(ICDevice device, ICSkipData skipData) {

    }

    @Override
    public void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus status, int percent) {

    }

    @Override
    public void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData historyData) {

    }

    @Override
    public void onReceiveWeightUnitChanged(ICDevice device, ICConstant.ICWeightUnit unit) {

    }

}
