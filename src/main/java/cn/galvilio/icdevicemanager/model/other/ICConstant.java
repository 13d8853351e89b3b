/*
 * Groups the enums that the manager, workers and delegate exchange, plus the add and remove
 * callbacks. Several enums have one value or none, so a code of such a type can only be that value
 * or null.
 */
package cn.galvilio.icdevicemanager.model.other;

import cn.galvilio.icdevicemanager.model.device.ICDevice;

/**
 * The SDK's enums and result callbacks.
 */
public class ICConstant {
    /**
     * Unknown is reported only when the phone has no Bluetooth adapter.
     */
    public enum ICBleState { ICBleStateUnknown, ICBleStatePoweredOff, ICBleStatePoweredOn }

    public enum ICDeviceConnectState { ICDeviceConnectStateConnected, ICDeviceConnectStateDisconnected }

    public enum ICDeviceCommunicationType { ICDeviceCommunicationTypeConnect, ICDeviceCommunicationTypeBroadcast }

    // Declared in the order of the values the scale takes (ordinal).
    public enum ICSexType { ICSexTypeUnknown, ICSexTypeMale, ICSexTypeFemal }

    /**
     * Also sent to the scale by ordinal, so Normal is 0 and Sportman is 1.
     */
    public enum ICPeopleType { ICPeopleTypeNormal, ICPeopleTypeSportman }

    /**
     * Adding and removing report only success.
     */
    public enum ICAddDeviceCallBackCode { ICAddDeviceCallBackCodeSuccess }

    public enum ICRemoveDeviceCallBackCode { ICRemoveDeviceCallBackCodeSuccess }

    /**
     * Read from the "status" entry of an upgrade progress map.
     */
    public enum ICUpgradeStatus { ICUpgradeStatusUpgrading, ICUpgradeStatusSuccess, ICUpgradeStatusFailFileInvalid }

    public enum ICSettingCallBackCode { ICSettingCallBackCodeFunctionIsNotSupport }

    public enum ICMeasureStep {}

    public enum ICWeightUnit {}

    public enum ICRulerUnit {}

    public enum ICRulerMeasureMode {}

    public enum ICKitchenScaleUnit {}

    public interface ICAddDeviceCallBack {
        void onCallBack(ICDevice device, ICAddDeviceCallBackCode code);
    }

    public interface ICRemoveDeviceCallBack {
        void onCallBack(ICDevice device, ICRemoveDeviceCallBackCode code);
    }
}
