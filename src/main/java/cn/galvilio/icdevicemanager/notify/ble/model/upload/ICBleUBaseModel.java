/*
 * Names characteristic properties and maps each to Android's bit; its one value maps to
 * PROPERTY_WRITE_NO_RESPONSE.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import android.bluetooth.BluetoothGattCharacteristic;

public class ICBleUBaseModel {
    public enum ICBleCharacteristicProperty {
        ICBleCharacteristicPropertyWriteWithoutResponse;

        // Android's property bit
        public int getValue() {
            return BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        }
    }
}
