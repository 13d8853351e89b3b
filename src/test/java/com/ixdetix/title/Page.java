package com.ixdetix.title;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.ixdetix.title.main.MyPandoraEntry;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the DCloud 5+ runtime: the launcher's webview keeps (and may print) what is evaluated in
 * it, and calls the features registered in assets/data/dcloud_properties.xml as the page's JS does.
 */
public class Page implements IWebview {
    public final List<String> evaluated = new ArrayList<>();
    public boolean print;
    private final Activity activity = Robolectric.buildActivity(MyPandoraEntry.class).setup().get();

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void evalJS(String js) {
        evaluated.add(js);
        if (print) {
            System.out.println("page <- " + js);
        }
    }

    // plus.bridge.exec(feature, method, args), then the work thread runs.
    public void exec(String feature, String method, Object... args) throws Exception {
        String xml = new Scanner(activity.getAssets().open("data/dcloud_properties.xml")).useDelimiter("\\A").next();
        Matcher m = Pattern.compile("name=\"" + feature + "\" value=\"([^\"]+)\"").matcher(xml);
        m.find();
        Object plugin = Class.forName(m.group(1)).getDeclaredConstructor().newInstance();
        plugin.getClass().getMethod(method, IWebview.class, JSONArray.class).invoke(plugin, this, new JSONArray(Arrays.asList(args)));
        ShadowLooper.idleMainLooper();
    }

    // What receiveBodyFatData got.
    public List<String> received() {
        List<String> messages = new ArrayList<>();
        for (String js : evaluated) {
            if (js.startsWith("receiveBodyFatData('")) {
                messages.add(js.substring(20, js.length() - 2));
            }
        }
        return messages;
    }

    // Clears the SDK's and the plugin's instances that an earlier test left; Bluetooth is on.
    public static void reset() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (String[] field : new String[][]{{"cn.galvilio.icdevicemanager.ICDeviceManager", "instance"},
                {"com.ixdetix.title.device.bodyFatScale.BodyFatManager", "INSTANCE"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
