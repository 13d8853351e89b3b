package io.dcloud.common.util;

import org.json.JSONObject;

import io.dcloud.common.DHInterface.IWebview;

// Stand-in for the DCloud 5+ runtime's JSUtil (no registry serves it): a result to the page's callback.
public class JSUtil {
    public static final int OK = 1;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.evalJS("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId) + ", {status:" + status
                + ", message:" + JSONObject.quote(message) + ", keepCallback:" + keepCallback + "});");
    }
}
