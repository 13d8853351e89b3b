package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * A scan's result: the MAC, the advertised name, and whether it takes connections.
 */
public class ICScanDeviceInfo {
    public String macAddr;
    public String broadcastName = "";
    public ICConstant.ICDeviceCommunicationType communication_type = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;

    public String getMacAddr() {
        return macAddr;
    }
}
