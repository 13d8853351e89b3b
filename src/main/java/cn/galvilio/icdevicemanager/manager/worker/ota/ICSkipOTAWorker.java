/*
 * Runs a firmware update for one device over BLE. It loads and checks the update file, connects,
 * and subscribes to the notify characteristic, then answers each device notification with the next
 * command. Setup is a chain of callbacks: connect, service discovery, characteristic discovery and
 * notify enable. It then sends either an enter-update command or, if the broadcast name shows the
 * device is already in update mode, the part-count command. Control commands go through a FIFO
 * queue that keeps one acknowledged write in flight and advances from onWriteResult, while group
 * data is written directly without response.
 */
package cn.galvilio.icdevicemanager.manager.worker.ota;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseOTAWorker;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICSkipOTAWorker extends ICBaseOTAWorker {
    private static final String SERVICE_UUID = "5833FF01-9B8B-5191-6142-22A4536EF123";
    private static final String CHARACTERISTICS_WRITE_UUID = "5833FF02-9B8B-5191-6142-22A4536EF123";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "5833FF03-9B8B-5191-6142-22A4536EF123";
    private static final String CHARACTERISTICS_WRITE_NORESP_UUID = "5833FF04-9B8B-5191-6142-22A4536EF123";



    boolean _isWriteWithResp;
    /**
     * Pending command batches. The head batch stays in the list until the result for its last
     * packet arrives, so an empty list means no queued write is in flight.
     */
    private ArrayList<ICBaseWorker.ICBleWriteDataObject> _writeDatas;
    /**
     * Index of the packet within the head batch that is being written.
     */
    private Integer _writeIndex;
    /**
     * True while an acknowledged write waits for its onWriteResult.
     */
    private boolean _isWriting;
    /**
     * Set on the finish response. After it, any write result closes the link, and the next
     * disconnect ends the worker instead of reconnecting.
     */
    boolean _is_ota_success;
    /**
     * True when the device already advertises in update mode, which skips the enter-update
     * command.
     */
    boolean _is_in_ota;
    /**
     * Part being sent and the group within it. Both are passed to the encoders, and the group
     * resets to 0 at each new part.
     */
    int _part_index;
    int _group_index;
    private ICBleProtocol _protocolHandler;
    /**
     * Decoded file description: a code, where 0 means loaded, and a partitions list whose entries
     * carry group_count.
     */
    HashMap<String,Object> _ota_file_info;

    /**
     * Sum of group_count over all partitions and the number of groups sent so far. Their ratio
     * gives the progress percent, and the last posted percent is kept so repeats are dropped.
     */
    int _totalGroupBlockCount;
    int _curGroupBlockIndex;
    int _percent;
    private ICTimer _delayTimer;

    public void initWorker(){
        _isWriteWithResp = true;
        _is_ota_success = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _isWriting = false;
        _is_in_ota = self.scanInfo.broadcastName.contains("PPlusOTA");
        _part_index = 0;
        _group_index = 0;
        _percent = 0;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeOTA);
        _totalGroupBlockCount = 0;
        _curGroupBlockIndex = 0;
        HashMap<String,Object> param = new HashMap<>();
        param.put("filepath",self.otaFilePath);
        // The file is loaded through the protocol decoder with mode 1 and the file path in the
        // params. The first returned map describes the file.
        List<Map<String,Object>> datas = this._protocolHandler.decodeData(new byte[1],1,param);
        if (datas != null && datas.size() > 0){
            _ota_file_info = (HashMap<String, Object>) datas.get(0);
            int code = (int) _ota_file_info.get("code");
            ICLoggerHandler.logInfo(self.device.macAddr,"load file: " + code);
            // A nonzero code ends the worker before any connection. The failure and the finish are
            // posted on the worker thread rather than inside initWorker.
            if (code != 0){
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        postWorkerOver();
                    }
                });
                return;
            }
            List<Map<String,Object>> partitions = (List<Map<String, Object>>) _ota_file_info.get("partitions");
            // Example: partitions with group_count 40 and 60 give a total of 100, so each group
            // sent adds one percent.
            for (Map<String,Object> partition : partitions) {
                int count = (int)partition.get("group_count");
                _totalGroupBlockCount = _totalGroupBlockCount + count;
            }


        }else{
            ICLoggerHandler.logInfo(self.device.macAddr,"load file fail, " + self.otaFilePath);
            ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    postWorkerOver();
                }
            });
            return;
        }
        // The connection only starts once the file is loaded. The rest of the setup continues in
        // onConnectState.
        connect();
    }


    /**
     * Stops the delay timer, if one exists, before the base cleanup.
     */
    public void dealloc(){
        if (_delayTimer != null){
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }
    /**
     * Wraps the packets into a batch with event id 0 and queues it.
     */
    private void addWriteDatasNoEventId(List<byte[]> writeDatas){
        ICBaseWorker.ICBleWriteDataObject obj = new ICBaseWorker.ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = writeDatas;
        addWriteDatas(obj);
    }

    /**
     * Queues a batch. When the queue was empty and no write is pending, its first packet starts at
     * once; otherwise the batch waits until writeNext reaches it. A null or empty batch is dropped
     * with a warning.
     */
    private void addWriteDatas(ICBaseWorker.ICBleWriteDataObject obj){

        if (obj == null || obj.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }

        Integer oldCount = _writeDatas.size();
        _writeDatas.add(obj);
        if (_isWriting == false && oldCount == 0) {
            _writeIndex = 0;
            List<byte[]> writeDatas = _writeDatas.get(0).datas;
            _isWriting = true;
            writeData(writeDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);

        }else {
            if (_isWriteWithResp == false){
                writeData(_writeDatas.get(0).datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                _writeDatas.remove(0);
            }
        }


    }

    /**
     * Called on each write result. It moves to the next packet of the head batch, or drops the
     * finished batch and starts the next one. Example: a batch of 3 packets writes index 0, then 1
     * and 2 on the next two results. The third result gives index 3, which removes the batch and,
     * if the queue is now empty, leaves _isWriting false.
     */
    private void writeNext() {
        // A result with nothing queued only resets the write state.
        if (_writeDatas.size() == 0){
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex = _writeIndex + 1;
        _isWriting = false;
        List<byte[]> writeDatas = _writeDatas.get(0).datas;
        // 是不是要取下一条
        if (_writeIndex >= writeDatas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                writeDatas = _writeDatas.get(0).datas;
            } else {
                writeDatas = null;
            }

        }
        if (writeDatas != null) {
            _isWriting = true;
            writeData(writeDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
    /**
     * The percent is only computed while upgrading; success reports 100 and other statuses 0.
     * Example: 37 of 200 groups gives 18.5, which is cast down to 18. It is posted only when it
     * differs from the last percent posted.
     */
    void postUpgradePercent(ICConstant.ICUpgradeStatus status){
        int percent = 0;
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading) {
            percent = (int)(_curGroupBlockIndex * 1.0 / (_totalGroupBlockCount * 1.0) * 100);
            if (_percent == percent){
                return;
            }
            _percent = percent;
        }else{
            if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess){
                percent = 100;
            }
        }
        HashMap<String,Object> upload = new HashMap<>();
        upload.put("type", 5);
        upload.put("status",status);
        upload.put("percent", percent);
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData , upload);
    }
    private void handlePacketData(byte[] data, String cuuid){

        // Mode 0 decodes a notification into zero or more response maps, each with a resp_type.
        List<Map<String, Object>> packets = _protocolHandler.decodeData(data,0);

        for (Map<String, Object> resp : packets) {
            int resp_type = (Integer) resp.get("resp_type");
            if(resp_type == 0x81){
                // 开始ota
                _group_index = 0;
                sendPartInfoData();
            }else if (resp_type == 0x84){
                // 发送group数据
                sendGroupInfoData();
                // The indexes advance after encoding, so the group just sent uses the old value
                // and the next request sends the following group.
                _group_index = _group_index + 1;
                _curGroupBlockIndex = _curGroupBlockIndex + 1;
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
            }else if(resp_type == 0x87){
                // 发送group数据
                sendGroupInfoData();
                _group_index = _group_index + 1;
                _curGroupBlockIndex = _curGroupBlockIndex + 1;
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
            }else if(resp_type == 0x85){
                // Moves to the next part and restarts its groups at 0.
                _group_index = 0;
                _part_index = _part_index + 1;
                sendPartInfoData();
            }else if(resp_type == 0x83){
                // Success is marked first, so the write result of the reboot command closes the
                // connection instead of writing more.
                _is_ota_success = true;
                sendRebootData();
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess);
            }
            ICLoggerHandler.logInfo(self.device.macAddr, "decode data: " + ICCommon.convertDictToString(resp));
        }

    }
    /**
     * Queues command 0x05. It is sent after notifications are enabled when the device is not
     * already in update mode.
     */
    void sendEnterOTA(){
        HashMap<String , Object> params = new HashMap<>();
        List<byte[]> datas = _protocolHandler.encodeData(params,0x05);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues command 0x01 with the file path. It is sent instead of 0x05 when the device is
     * already in update mode.
     */
    void sendPartCountInfoData(){
        HashMap<String , Object> params = new HashMap<>();
        params.put("filepath", self.otaFilePath);
        List<byte[]> datas = _protocolHandler.encodeData(params,0x01);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues command 0x02 for the current part index. It is sent after the 0x81 and 0x85
     * responses.
     */
    void sendPartInfoData(){
        HashMap<String , Object> params = new HashMap<>();
        params.put("filepath", self.otaFilePath);
        params.put("part_index", _part_index);
        List<byte[]> datas = _protocolHandler.encodeData(params,0x02);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Group data skips the queue. Each packet of command 0x03 goes straight to the no-response
     * characteristic with an extra argument of 30, so it does not wait for write results.
     */
    void sendGroupInfoData(){
        HashMap<String , Object> params = new HashMap<>();
        params.put("filepath", self.otaFilePath);
        params.put("part_index", _part_index);
        params.put("block_index", _group_index);
        List<byte[]> datas = _protocolHandler.encodeData(params,0x03);
        if (datas != null && datas.size() > 0) {
            for (byte[] writedata : datas) {
                writeData(writedata,SERVICE_UUID, CHARACTERISTICS_WRITE_NORESP_UUID,ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse,30);
            }
        }
    }

    /**
     * Queues command 0x06 after the finish response.
     */
    void sendRebootData(){
        HashMap<String , Object> params = new HashMap<>();
        List<byte[]> datas = _protocolHandler.encodeData(params,0x06);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }
    /**
     * Any adapter state change ends the worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }
    /**
     * On connect, discovery starts. On a drop, a finished update ends the worker and reports the
     * disconnect; otherwise the queue is reset and a reconnect is requested.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e){
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected){
            discoverServices();
        }else{
            if (this._is_ota_success){
                postWorkerOver();
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected , null);
            }else {
                // A write cut off by the drop never gets its result; the reconnect starts over.
                _writeDatas.clear();
                _isWriting = false;
                postReConnect();
            }
        }
    }

    /**
     * Only the update service is asked for characteristics, whatever services were found.
     */
    @Override
    public void onDiscoverServices(List<String> serialUuids, Exception e){
        discoverCharacteristics(SERVICE_UUID);
    }
    /**
     * Results for other services are ignored. For the update service, notifications are enabled on
     * the notify characteristic, which leads to onUpdateNotificationState.
     */
    @Override
    public void onDiscoverCharacteristics(String serialUuid, List<ICBleCharacteristicModel> characteristicModels, Exception e){
        if (!serialUuid.equalsIgnoreCase(SERVICE_UUID)){
            return;
        }
        for (ICBleCharacteristicModel model : characteristicModels) {
            if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)
                    && (model.property & (ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue())) == 1) {
                break;
            }
        }
        setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);

    }
    /**
     * Once notifications are on, the first command is chosen from the update-mode flag set in
     * initWorker.
     */
    @Override
    public void onUpdateNotificationState(String serialUuid,  ICBleCharacteristicModel characteristicModel, Exception e) {
        if (serialUuid.equalsIgnoreCase(SERVICE_UUID)){
            if (_is_in_ota == false){
                sendEnterOTA();
            }else{
                sendPartCountInfoData();
            }
        }
    }
    /**
     * Only notifications from the update service reach the protocol handler.
     */
    @Override
    public void onUploadData(byte[] data, String serialUuid, ICBleCharacteristicModel characteristicModel, Exception e){
        if (serialUuid.equalsIgnoreCase(SERVICE_UUID)) {
            handlePacketData(data,  characteristicModel.characteristic);
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo curUserInfo){
        super.onUpdateUserInfo(oldUserInfo, curUserInfo);
    }

    /**
     * Every setting command is answered as not supported.
     */
    @Override
    public void onSettingCmdEvent(Integer cmdId,ICSettingPublishEvent.ICSettingPublishCode code, Object data){
        self.postFeedBackSettingEvent(cmdId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    /**
     * After success, the next write result closes the link, and the disconnect callback then
     * finishes the worker. Otherwise each result advances the queue.
     */
    @Override
    public void onWriteResult(String serialUuid, ICBleCharacteristicModel characteristicModel, Exception e){
        if (_is_ota_success){
            cancelConnect();
            return;
        }
        writeNext();
    }

    /**
     * For broadcast communication the worker stops scanning and finishes at once. Otherwise, a
     * connected device first has its notifications turned off before the base stop runs.
     */
    @Override
    public void stop(){
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast){
            bStop = true;
            stopScan();
            postWorkerOver();
        }else{
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            }
            super.stop();
        }


    }
}
