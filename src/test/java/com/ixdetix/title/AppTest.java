/*
 * Robolectric tests that drive the plugin as the page's JS would, through Page.exec, against a
 * FakeDevice scale in the Bluetooth shadows. They then check the JS the page got, the registered
 * scan callbacks, the activities started and the packets written to the scale. Each test starts
 * from setUp, which clears the singletons an earlier test left and turns Bluetooth on. Messages
 * are compared as exact JSON text, so key order and number formatting matter.
 */
package com.ixdetix.title;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.ixdetix.title.app.AngelApplication;
import com.ixdetix.title.device.bodyFatScale.BodyFatManager;
import com.ixdetix.title.device.bodyFatScale.DeviceManagerDelegate;
import com.ixdetix.title.main.MyPandoraEntry;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.twwl.angel.title.R;

import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * The app's start, and the page's calls through the SDK to the scale with what the page receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * FakeDevice.scale() uses this address too, so scan results and deleteDevice refer to the same
     * scale.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Messages as Page.received() extracts them: code 1001 carries the Bluetooth state and 1002
     * the connection state.
     */
    static final String BLE_ON = "{\"code\":1001,\"status\":true}";
    static final String BLE_OFF = "{\"code\":1001,\"status\":false}";
    static final String DISCONNECTED = "{\"code\":1002,\"data\":{\"status\":false},\"status\":false}";
    private Page page;
    private FakeDevice scale;

    @Before
    public void setUp() throws Exception {
        // Must run before new Page(), so the next getInstance call builds a fresh manager for this
        // page and not one left by an earlier test.
        Page.reset();
        page = new Page();
        scale = FakeDevice.scale();
    }

    /**
     * The newest receiveBodyFatData message; throws if the page has received none yet.
     */
    private String last() {
        List<String> received = page.received();
        return received.get(received.size() - 1);
    }

    /**
     * True while any LE scan callback is registered with the shadow scanner, that is, while a scan
     * runs.
     */
    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /**
     * The shadow hands out each started intent once, so each call sees the next one and a second
     * call does not repeat the first.
     */
    private static String nextScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction();
    }

    private void init(String callbackId) throws Exception {
        page.exec("BodyFat", "initICDevice", callbackId);
    }

    /**
     * An init, then one advertisement; the scan result is what leads the plugin to bind and
     * connect to the scale.
     */
    private void connect() throws Exception {
        init("cb");
        scale.advertise();
    }

    @Test
    public void appStartsAndOpensTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AngelApplication);
        // The launcher screen and the logo are expected to have been handed to Beta while the
        // Application started.
        assertTrue(Beta.canShowUpgradeActs.contains(MyPandoraEntry.class));
        assertEquals(R.mipmap.title_logo, Beta.largeIconId);
        assertSame(app, Bugly.applicationContext);
        // The MMKV stub makes this folder on initialize, so its presence shows MMKV was
        // initialized at start.
        assertTrue(new File(app.getFilesDir(), "mmkv").isDirectory());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MyPandoraEntry.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void initThroughTheRegisteredFeatureAnswersThenReportsBluetoothAndScans() throws Exception {
        init("cb1");
        // The init answer comes first; the Bluetooth state follows only as the first
        // receiveBodyFatData message.
        assertEquals("plus.bridge.callbackFromNative(\"cb1\", {status:1, message:\"{\\\"initSuccess\\\":true}\", keepCallback:false});",
                page.evaluated.get(0));
        assertEquals(BLE_ON, page.received().get(0));
        assertTrue(scanning());
    }

    @Test
    public void secondInitAnswersAtOnceThenAsksForBluetoothOrScansAgain() throws Exception {
        init("cb1");
        page.exec("BodyFat", "finishConnect");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        init("cb2");
        // Index 2 holds only if init cb1 left exactly its answer and BLE_ON, and finishConnect,
        // with no scale bound, evaluated nothing.
        assertTrue(page.evaluated.get(2).contains("\"cb2\", {status:1, message:\"{\\\"initSuccess\\\":true}"));
        // With Bluetooth off, the second init opens the system's enable request instead of
        // starting a scan.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextScreen());
        assertFalse(scanning());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        init("cb3");
        assertTrue(scanning());
    }

    @Test
    public void permissionCheckedInitAsksForPermissionsFirst() throws Exception {
        page.exec("BodyFat", "initICDeviceWithCheckPermission");
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        // Until both Android 12 Bluetooth permissions are granted, the call only asks for them and
        // sends the page nothing.
        assertArrayEquals(permissions, shadowOf(page.getActivity()).getLastRequestedPermission().requestedPermissions);
        assertTrue(page.evaluated.isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        page.exec("BodyFat", "initICDeviceWithCheckPermission");
        assertEquals(BLE_ON, last());
    }

    @Test
    public void bluetoothOffTellsPageEndsConnectionAndOpensEnableScreen() throws Exception {
        connect();
        FakeDevice.bluetooth(false);
        List<String> received = page.received();
        // Order matters: BLE_OFF comes just before the disconnection message.
        assertEquals(BLE_OFF, received.get(received.size() - 2));
        assertEquals(DISCONNECTED, last());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextScreen());
        FakeDevice.bluetooth(true);
        assertEquals(BLE_ON, last());
        // Turning Bluetooth back on reports it and restarts scanning without a new init.
        assertTrue(scanning());
    }

    @Test
    public void scanBindsConnectsAndReportsConnected() throws Exception {
        connect();
        assertFalse(scanning());
        // notifying is set by the CCC descriptor write, so this shows notifications were turned on
        // at the scale.
        assertTrue(scale.isConnected() && scale.notifying);
        assertEquals("{\"code\":1002,\"data\":{\"mac\":\"" + MAC + "\",\"status\":true},\"status\":true}", last());
    }

    @Test
    public void scanResultWithoutMacBindsNothing() {
        // A bare ICScanDeviceInfo has no MAC; the delegate is called directly, without a scan.
        new DeviceManagerDelegate(page.getContext(), BodyFatManager.getInstance(page)).onScanResult(new ICScanDeviceInfo());
        assertFalse(scale.isConnected());
    }

    @Test
    public void disconnectTellsPageAndScansAgain() throws Exception {
        connect();
        scale.disconnect();
        assertEquals(DISCONNECTED, last());
        assertTrue(scanning());
    }

    @Test
    public void weightAndBalanceReachThePage() throws Exception {
        connect();
        // Type 0x01: 0x186A = 6250, divided by 100, gives 62.5; 0x00D5 = 213, divided by 10, gives
        // 21.3.
        scale.send((byte) 0x01, (byte) 0x18, (byte) 0x6A, (byte) 0x00, (byte) 0xD5);
        assertEquals("{\"code\":1003,\"data\":{\"weight\":62.5,\"bodyFatPercent\":21.3},\"status\":true}", last());
        // Type 0x02: left 48 and right 52 reach the page unchanged.
        scale.send((byte) 0x02, (byte) 48, (byte) 52);
        assertEquals("{\"code\":1004,\"data\":{\"rightPercent\":52,\"leftPercent\":48},\"status\":true}", last());
    }

    @Test
    public void userInfoIsWrittenOnConnectAndOnUpdate() throws Exception {
        page.exec("BodyFat", "updateUserInfo", 30, 175, 2, 1);
        connect();
        // Command 0x10, then age, height, sex and people type; 175 doesn't fit a signed byte,
        // hence the cast.
        assertArrayEquals(new byte[]{0x10, 30, (byte) 175, 2, 1}, scale.written.get(0));
        page.exec("BodyFat", "updateUserInfo", 31, 176, 7, 0);
        // The test expects sex 7 and people type 0 to reach the scale as 0 and 0, not as passed.
        assertArrayEquals(new byte[]{0x10, 31, (byte) 176, 0, 0}, scale.written.get(1));
    }

    @Test
    public void deleteDeviceTurnsNotifyOffAndDisconnects() throws Exception {
        connect();
        page.exec("BodyFat", "deleteDevice", MAC);
        // The descriptor write clears notifying, so this checks both notification off and the link
        // down.
        assertFalse(scale.notifying || scale.isConnected());
        assertEquals(DISCONNECTED, last());
    }

    @Test
    public void finishConnectUnbindsWithoutScanningAgain() throws Exception {
        connect();
        page.exec("BodyFat", "finishConnect");
        // Unlike a disconnection by the scale, finishConnect leaves scanning off.
        assertFalse(scale.isConnected() || scanning());
        assertEquals(DISCONNECTED, last());
    }

    @Test
    public void destroyInstanceMovesToTheNextWebview() throws Exception {
        init("cb1");
        page.exec("BodyFat", "destroyInstance");
        Page next = new Page();
        // After destroyInstance, getInstance with a new webview yields a manager that answers to
        // that page.
        next.exec("BodyFat", "initICDevice", "cb2");
        assertTrue(next.evaluated.get(0).contains("\"cb2\""));
        // The old page keeps only its two messages from init; nothing after destroyInstance
        // reaches it.
        assertEquals(2, page.evaluated.size());
    }
}
