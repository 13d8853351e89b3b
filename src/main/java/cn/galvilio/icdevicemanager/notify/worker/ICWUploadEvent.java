package cn.galvilio.icdevicemanager.notify.worker;

import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * What a worker reports to the device manager.
 */
public class ICWUploadEvent extends ICBaseEvent {
    public enum ICWUploadEventType {
        ICWUploadEventTypeConnected,
        ICWUploadEventTypeDisConnected,
        // ICWeightData, ICWeightCenterData, or a map whose "type" 5 is upgrade progress
        ICWUploadEventTypeUploadData,
    }
}
