/*
 * Write modes; writeData asks for confirmation only with WriteWithResponse.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

public class ICBlePWriteDataModel {
    public enum ICBlePWriteDataType { ICBlePWriteDataTypeWriteWithResponse, ICBlePWriteDataTypeWriteWithoutResponse }
}
