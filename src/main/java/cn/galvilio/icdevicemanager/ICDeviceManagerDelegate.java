/*
 * Declares every callback the app can get from the manager. ICDeviceManager itself calls only
 * onInitFinish, onBleState, onDeviceConnectionChanged, onReceiveWeightData,
 * onReceiveWeightCenterData and onReceiveUpgradePercent, but an implementation still has to
 * provide all of the methods.
 */
package cn.galvilio.icdevicemanager;

import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * What the SDK reports to the app: its start, Bluetooth state, connections and device data.
 */
public interface ICDeviceManagerDelegate {
    /**
     * success is false when the phone has no Bluetooth adapter; onBleState follows right after.
     */
    void onInitFinish(boolean success);

    /**
     * Sent at start and on each settled power change; Unknown appears only at start, when there is
     * no adapter.
     */
    void onBleState(ICConstant.ICBleState state);

    /**
     * For the scale worker, Connected comes once notifications are on, not when the link first
     * comes up.
     */
    void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState state);

    /**
     * ICMeasureStep declares no constants, so step can only be null.
     */
    void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data);

    void onReceiveWeightData(ICDevice device, ICWeightData data);

    void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data);

    void onReceiveWeightUnitChanged(ICDevice device, ICConstant.ICWeightUnit unit);

    void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData data);

    void onReceiveDebugData(ICDevice device, int type, Object data);

    void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo);

    void onReceiveRulerData(ICDevice device, ICRulerData data);

    void onReceiveRulerHistoryData(ICDevice device, ICRulerData data);

    void onReceiveRulerUnitChanged(ICDevice device, ICConstant.ICRulerUnit unit);

    void onReceiveRulerMeasureModeChanged(ICDevice device, ICConstant.ICRulerMeasureMode mode);

    void onReceiveCoordData(ICDevice device, ICCoordData data);

    void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData data);

    void onReceiveKitchenScaleUnitChanged(ICDevice device, ICConstant.ICKitchenScaleUnit unit);

    void onReceiveSkipData(ICDevice device, ICSkipData data);

    void onReceiveHistorySkipData(ICDevice device, ICSkipData data);

    void onReceiveSkipBattery(ICDevice device, int battery);

    /**
     * percent is unboxed from the worker's progress map.
     */
    void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus status, int percent);
}
