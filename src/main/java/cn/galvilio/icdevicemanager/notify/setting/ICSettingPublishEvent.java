/*
 * Carries one settings-publish event: which kind of setting was sent (type), the target device,
 * and an untyped payload in model.
 */
package cn.galvilio.icdevicemanager.notify.setting;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

public class ICSettingPublishEvent extends ICBaseEvent {
    public enum ICSettingPublishCode {
        ICSettingPublishCodeSetScaleUnit,
        ICSettingPublishCodeSetRulerUnit,
        ICSettingPublishCodeSetRulerMode,
        ICSettingPublishCodeSetRulerBodyPartsType,
        ICSettingPublishCodeSetKitchenScaleUnit,
        ICSettingPublishCodeSetKitchenScaleWeight,
        ICSettingPublishCodeSetKitchenScalePowerOff,
        ICSettingPublishCodeSetKitchenScaleCMD,
        ICSettingPublishCodeSetKitchenScaleTareWeight,
        ICSettingPublishCodeSetSkipMode,
        ICSettingPublishCodeSetSkipStop,
        ICSettingPublishCodeSetUserInfo,
    };

    /**
     * Names which of the setting kinds listed in ICSettingPublishCode this event is about.
     */
    public ICSettingPublishCode type;

    public ICDevice device;

    /**
     * Declared as Object, so readers have to cast it according to type.
     */
    public Object model;
}
