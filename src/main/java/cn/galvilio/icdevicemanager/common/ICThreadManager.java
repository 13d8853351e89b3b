package cn.galvilio.icdevicemanager.common;

import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's work thread: tasks run in order on the main looper, as scan and Bluetooth state do.
 */
public class ICThreadManager {
    public interface ICThreadTask {
        void onRun();
    }

    private static final ICThreadManager INSTANCE = new ICThreadManager();

    public static ICThreadManager shared() {
        return INSTANCE;
    }

    public void runOnWorkThread(ICThreadTask task) {
        new Handler(Looper.getMainLooper()).post(task::onRun);
    }
}
