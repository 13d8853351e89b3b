package cn.galvilio.icdevicemanager.notify;

/**
 * Base of the SDK's events.
 */
public class ICBaseEvent {
}
