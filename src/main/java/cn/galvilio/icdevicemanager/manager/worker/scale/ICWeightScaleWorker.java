/*
 * Follows the base worker's GATT chain, limited to one service. When that service is found, it
 * turns on notifications for one characteristic; after the descriptor write it posts Connected and
 * writes the user's info to a second characteristic. The protocol handler decodes each
 * notification into packets, and every packet becomes weight data or balance data posted to the
 * manager. User info is written both when notifications come on and whenever the manager passes
 * new info.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel.ICBlePWriteDataType;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The body-fat scale: reported connected once its notifications are on; hands on its weight and
 * balance, and gets the user's info.
 */
public class ICWeightScaleWorker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";

    /**
     * One protocol handler per worker, set for the weight-scale protocol version.
     */
    private final ICBleProtocol _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightScale);
    /**
     * Set when the notification descriptor write completes; sendUserInfo waits for it so that
     * nothing is written before then.
     */
    private boolean _isNotifyOn;

    @Override
    public void initWorker() {
        connect();
    }

    @Override
    public void onDiscoverServices(List<String> serialUuids, Exception e) {
        // Goes straight to its own service whatever the list or error holds;
        // discoverCharacteristics answers at once.
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String serialUuid, List<ICBleCharacteristicModel> characteristicModels, Exception e) {
        setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
    }

    @Override
    public void onUpdateNotificationState(String serialUuid, ICBleCharacteristicModel characteristicModel, Exception e) {
        // Any result counts as on, including one where e reports a failed write.
        _isNotifyOn = true;
        postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeConnected, null);
        sendUserInfo();
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo curUserInfo) {
        super.onUpdateUserInfo(oldUserInfo, curUserInfo);
        sendUserInfo();
    }

    private void sendUserInfo() {
        // Nothing is written before notifications are on or while no user is set. The call from
        // onUpdateNotificationState covers info set earlier.
        if (!_isNotifyOn || userInfo == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("age", userInfo.age);
        params.put("height", userInfo.height);
        // sex and peopleType are sent as ordinals, so the enum order fixes the numbers
        // (ICSexTypeMale sends 1). Both must be non-null.
        params.put("sex", userInfo.sex.ordinal());
        params.put("people_type", userInfo.peopleType.ordinal());
        // encodeData may return several packets; each is written in order, with response.
        for (byte[] data : _protocolHandler.encodeData(params, 0x10)) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    @Override
    public void onUploadData(byte[] data, String serialUuid, ICBleCharacteristicModel characteristicModel, Exception e) {
        // One notification can hold several packets, and each becomes its own event.
        for (Map<String, Object> packet : _protocolHandler.decodeData(data, 0)) {
            Object upload;
            // Type 1 is a weight reading; any other type is read as balance, with left and right.
            if ((int) packet.get("type") == 1) {
                ICWeightData weightData = new ICWeightData();
                // The casts expect Double for weight and bodyfat and Integer for left and right;
                // any other boxed type throws ClassCastException.
                weightData.weight = (double) packet.get("weight");
                weightData.bodyFatPercent = (double) packet.get("bodyfat");
                upload = weightData;
            } else {
                ICWeightCenterData centerData = new ICWeightCenterData();
                centerData.leftPercent = (int) packet.get("left");
                centerData.rightPercent = (int) packet.get("right");
                upload = centerData;
            }
            postWorkerEvent(ICWUploadEventType.ICWUploadEventTypeUploadData, upload);
        }
    }

    @Override
    public void stop() {
        // Notifications are switched off before super.stop disconnects; the descriptor write is
        // queued, not awaited.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        }
        super.stop();
    }
}
