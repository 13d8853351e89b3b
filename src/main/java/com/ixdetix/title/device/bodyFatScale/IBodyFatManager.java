/*
 * Manager operations the delegate calls back through: SDK init and its result, scanning, adding
 * and removing devices, user info, page messages, shutdown.
 */
package com.ixdetix.title.device.bodyFatScale;

public interface IBodyFatManager {
    void initSdk();

    void initSdkResult(boolean initSuccess);

    void startScanDevice();

    void connectDevice(String macAddr);

    void deleteDevice(String macAddr);

    void updateUserInfo(Integer age, Integer height, @SexType int sex, int peopleType);

    void executeBodyFatJs(String action);

    void finishConnect();

    void destroyInstance();
}
