/*
 * Device info passed to onReceiveDeviceInfo; it declares no fields.
 */
package cn.galvilio.icdevicemanager.model.device;

public class ICDeviceInfo {
}
