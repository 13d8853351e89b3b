/*
 * Forwards each JS call from the page to the BodyFatManager got for the calling webview, reading
 * the call's arguments from the JSONArray by position; the manager does all the work and answers
 * the page itself.
 */
package com.ixdetix.title.device.bodyFatScale;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;

/**
 * 描述：体脂秤 5+ 插件（在 assets/data/dcloud_properties.xml 注册），每个方法对应一个 JS 调用
 */
public class BodyFatFeature extends StandardFeature {

    // args: [callbackId]
    public void initICDevice(IWebview webview, JSONArray args) {
        // A missing callback id is not an error here: optString falls back to a default instead of
        // throwing.
        BodyFatManager.getInstance(webview).initICDevice(args.optString(0));
    }

    public void initICDeviceWithCheckPermission(IWebview webview, JSONArray args) {
        // Takes nothing from the page; the permission check works on the webview's Activity.
        BodyFatManager.getInstance(webview).initICDeviceWithCheckPermission(webview.getActivity());
    }

    // args: [age, height, sex, peopleType]
    public void updateUserInfo(IWebview webview, JSONArray args) {
        // optInt gives 0 for any value that is missing or not a number, so a short array still
        // reaches the manager.
        BodyFatManager.getInstance(webview).updateUserInfo(args.optInt(0), args.optInt(1), args.optInt(2), args.optInt(3));
    }

    // args: [mac]
    public void deleteDevice(IWebview webview, JSONArray args) {
        BodyFatManager.getInstance(webview).deleteDevice(args.optString(0));
    }

    public void finishConnect(IWebview webview, JSONArray args) {
        BodyFatManager.getInstance(webview).finishConnect();
    }

    public void destroyInstance(IWebview webview, JSONArray args) {
        BodyFatManager.getInstance(webview).destroyInstance();
    }
}
