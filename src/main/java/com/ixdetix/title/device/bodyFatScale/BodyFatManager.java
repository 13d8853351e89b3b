/*
 * Singleton bridge between a web page and the scale SDK. The first initSdk call creates and
 * registers a DeviceManagerDelegate and starts SDK init. Later calls answer the page at once and
 * then either ask for Bluetooth or scan. The delegate feeds scan, connection and measurement
 * events back through connectDevice, startScanDevice and executeBodyFatJs, and isCanScan gates all
 * scanning.
 */
package com.ixdetix.title.device.bodyFatScale;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：SDK 管理类 使用单例模式
 */
public class BodyFatManager implements IBodyFatManager {
    public static final int UNKNOWN = 0;
    public static final int MALE = 1;
    public static final int FEMALE = 2;
    private final IWebview web;
    private final Context mContext;
    public boolean isCanScan = true;

    private BodyFatManager(Context context, IWebview web) {
        // Keeps the application context, which is why the startActivity calls need
        // FLAG_ACTIVITY_NEW_TASK.
        this.mContext = context.getApplicationContext();
        this.web = web;
    }
    private static volatile BodyFatManager INSTANCE;
    private DeviceManagerDelegate deviceManagerDelegate;


    /**
     * Double-checked locking on the volatile INSTANCE; once built, later calls return the same
     * object and ignore their webView argument until destroyInstance clears it.
     */
    public static BodyFatManager getInstance(IWebview webView) {

        if (INSTANCE == null) {
            synchronized (BodyFatManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BodyFatManager(webView.getContext(), webView);
                }
            }
        }
        return INSTANCE;
    }
    /**
     * 初始化
     *
     * @param activity 上下文
     */
    public void initICDeviceWithCheckPermission(Activity activity) {
        // Without Bluetooth permission this only asks for it and skips init, so the caller must
        // invoke it again after the grant.
        boolean hasBlePermission = ICDeviceManager.checkBlePermission(mContext);
        if (!hasBlePermission) {
            ICDeviceManager.requestBlePermission(activity);
        } else {
            initSdk();
        }
    }

    private String initCallBackId;

    public BodyFatManager initICDevice(String initCallBackId) {
        this.initCallBackId = initCallBackId;
        initSdk();
        return this;
    }


    @Override
    public void initSdk() {
        // A null delegate means first run: the init result arrives later through
        // DeviceManagerDelegate.onInitFinish, and scanning starts from onBleState on power-on.
        if (deviceManagerDelegate == null) {
            ICDeviceManagerConfig config = new ICDeviceManagerConfig();
            config.context = mContext;
            deviceManagerDelegate = new DeviceManagerDelegate(mContext, INSTANCE);
            ICDeviceManager.shared().setDelegate(deviceManagerDelegate);
            ICDeviceManager.shared().initMgrWithConfig(config);
        } else {
            // Re-entry path: re-enables scanning that finishConnect may have blocked, and answers
            // the page at once since the SDK is already set up.
            isCanScan = true;
            initSdkResult(true);
            //点击已绑定的秤进来的  需要判断蓝牙是否打开并且是否搜索
            if (!ICDeviceManager.shared().isBLEEnable()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                startScanDevice();
            }
        }
    }

    @Override
    public void initSdkResult(boolean initSuccess) {
        // Sends {"initSuccess": true or false} as one string; initCallBackId stays null if only
        // initICDeviceWithCheckPermission started the SDK.
        JSONObject json = new JSONObject();
        try {
            json.put("initSuccess", initSuccess);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String action = json.toString();
        JSUtil.execCallback(this.web, initCallBackId, action, JSUtil.OK, false);
    }

    @Override
    public void startScanDevice() {
        // Does nothing while isCanScan is false, which also silences the rescans the delegate
        // starts after a disconnect or power-on.
        if (isCanScan)
            ICDeviceManager.shared().scanDevice(deviceManagerDelegate);
    }

    /**
     * 添加设备
     *
     * @param macAddr 设备mac地址
     */
    @Override
    public void connectDevice(String macAddr) {
        // Only the MAC is set; the add result comes back to the delegate's onCallBack, passed here
        // as the add callback.
        ICDevice device = new ICDevice();
        device.setMacAddr(macAddr);
        ICDeviceManager.shared().addDevice(device, deviceManagerDelegate);
    }

    /**
     * 移除设备
     */
    @Override
    public void deleteDevice(String macAddr) {
        //移除
        ICDevice device = new ICDevice();
        device.setMacAddr(macAddr);
        ICDeviceManager.shared().removeDevice(device, new ICConstant.ICRemoveDeviceCallBack() {
            @Override
            public void onCallBack(ICDevice icDevice, ICConstant.ICRemoveDeviceCallBackCode icRemoveDeviceCallBackCode) {

            }
        });
    }

    @Override
    public void updateUserInfo(Integer age, Integer height, @SexType int sex, int peopleType) {
        //初始化设备用户信息
        ICUserInfo userInfo = new ICUserInfo();
        userInfo.age = age;
        userInfo.height = height;
        userInfo.sex = getGender(sex);
        // 0 maps to normal; any other value, e.g. 1, maps to sportsman.
        userInfo.peopleType = peopleType == 0 ? ICConstant.ICPeopleType.ICPeopleTypeNormal : ICConstant.ICPeopleType.ICPeopleTypeSportman;
        ICDeviceManager.shared().updateUserInfo(userInfo);
    }

    /**
     * 1 gives male, 2 female; anything else, including UNKNOWN (0), gives unknown.
     */
    private ICConstant.ICSexType getGender(@SexType int sex) {
        if (sex == MALE) return ICConstant.ICSexType.ICSexTypeMale;
        else if (sex == FEMALE) return ICConstant.ICSexType.ICSexTypeFemal;
        else return ICConstant.ICSexType.ICSexTypeUnknown;
    }

    @Override
    public void executeBodyFatJs(String action) {
        if (this.web != null) {
            // 转义后放入单引号字符串字面量
            String escaped = action == null ? null : action.replace("\\", "\\\\").replace("'", "\\'");
            this.web.evalJS("receiveBodyFatData('" + escaped + "')");
        }
    }

    @Override
    public void finishConnect() {
        // Stops scanning and clears isCanScan first, so any later startScanDevice, including the
        // delegate's on disconnect, does nothing.
        ICDeviceManager.shared().stopScan();
        isCanScan = false;
        ICDevice device = deviceManagerDelegate.getDevice();
        if (device != null) {
            ICDeviceManager.shared().removeDevice(device, new ICConstant.ICRemoveDeviceCallBack() {
                @Override
                public void onCallBack(ICDevice icDevice
                        , ICConstant.ICRemoveDeviceCallBackCode icRemoveDeviceCallBackCode) {
                }
            });
        }
    }

    @Override
    public void destroyInstance() {
        // Only clears the static reference; the next getInstance builds a new manager, whose
        // initSdk creates and registers a new delegate.
        INSTANCE = null;
    }
}
