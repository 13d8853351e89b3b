/*
 * Carries the context for initMgrWithConfig, which keeps only its application context.
 */
package cn.galvilio.icdevicemanager.model.other;

import android.content.Context;

public class ICDeviceManagerConfig {
    public Context context;
}
