package cn.galvilio.icdevicemanager.common;

/**
 * A timer of the work thread; none is started yet, so stop() has nothing to drop.
 */
public class ICTimer {
    public void stop() {
    }
}
