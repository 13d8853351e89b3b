/*
 * Tests the SDK's jump-rope firmware upgrade directly on ICDeviceManager, with a FakeDevice that
 * answers the OTA commands and a proxy delegate that records each callback with at least two
 * arguments. upgrade writes a file of length-prefixed partitions and starts the upgrade, then
 * idles the looper so the whole exchange runs. The tests then check the recorded events, the
 * packets the rope got and the link state.
 */
package com.ixdetix.title;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.ICDeviceManagerDelegate;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICDeviceManagerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkipOTATest {
    static final String MAC = "AA:BB:CC:DD:EE:02";
    private final List<String> events = new ArrayList<>();
    /**
     * Only the MAC is set; the same object goes to upgradeDevice and removeDevice.
     */
    private final ICDevice device = new ICDevice();
    private FakeDevice rope;
    /**
     * Payload bytes of the group in progress, summed over 0x03 packets until the group is full.
     */
    private int groupBytes;

    @Before
    public void setUp() throws Exception {
        Page.reset();
        rope = new FakeDevice(MAC, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF02-9B8B-5191-6142-22A4536EF123",
                "5833FF04-9B8B-5191-6142-22A4536EF123", "5833FF03-9B8B-5191-6142-22A4536EF123");
        // The jump rope: two partitions, of 600 bytes (3 groups) and 300 (2 groups).
        rope.answer = data -> {
            // Commands 0x05 and 0x01 get 0x81 and command 0x02 gets 0x84; other non-data writes
            // get no reply.
            if (data[0] == 0x05 || data[0] == 0x01) return new byte[]{(byte) 0x81};
            if (data[0] == 0x02) return new byte[]{(byte) 0x84};
            if (data[0] != 0x03) return null;
            // A 0x03 packet has the partition at byte 1 and the group's low byte at byte 3, with 5
            // header bytes before the payload.
            int part = data[1], group = data[3], length = part == 0 ? 600 : 300;
            groupBytes += data.length - 5;
            // A group is full at 256 bytes or at what is left of the partition: in the 300-byte
            // partition, group 1 ends after 300 - 256 = 44 bytes.
            if (groupBytes < Math.min(256, length - group * 256)) return null;
            groupBytes = 0;
            // 0x87 asks for the next group; for 600 bytes, group 2 gives (2 + 1) * 256 = 768, not
            // below 600, so it ends partition 0 with 0x85, and partition 1 ends with 0x83.
            return new byte[]{(byte) ((group + 1) * 256 < length ? 0x87 : part == 0 ? 0x85 : 0x83)};
        };
        ICDeviceManager.shared().setDelegate((ICDeviceManagerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ICDeviceManagerDelegate.class}, (proxy, method, args) -> {
                    // Records the status or state, plus the third argument when there is one, such
                    // as the progress.
                    if (args.length > 1) {
                        events.add(args[1] + (args.length > 2 ? " " + args[2] : ""));
                    }
                    return null;
                }));
        ICDeviceManagerConfig config = new ICDeviceManagerConfig();
        config.context = RuntimeEnvironment.getApplication();
        ICDeviceManager.shared().initMgrWithConfig(config);
        device.setMacAddr(MAC);
    }

    private void upgrade(byte[]... partitions) throws Exception {
        String path = File.createTempFile("ota", ".bin").getPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            for (byte[] partition : partitions) {
                // Each partition is written as a 4-byte big-endian length followed by its bytes.
                out.write(ByteBuffer.allocate(4).putInt(partition.length).array());
                out.write(partition);
            }
        }
        ICDeviceManager.shared().upgradeDevice(device, path);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void upgradeSendsEveryGroupThenRebootsAndEnds() throws Exception {
        upgrade(new byte[600], new byte[300]);
        // Five groups in all (3 + 2), so each finished group adds 20 percent.
        assertEquals(Arrays.asList("ICUpgradeStatusUpgrading 20", "ICUpgradeStatusUpgrading 40", "ICUpgradeStatusUpgrading 60",
                "ICUpgradeStatusUpgrading 80", "ICUpgradeStatusUpgrading 100", "ICUpgradeStatusSuccess 100",
                "ICDeviceConnectStateDisconnected"), events);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] packet : rope.written) {
            // Only 0x03 packets carry payload, after their 5-byte header; 600 + 300 = 900 bytes.
            if (packet[0] == 0x03) sent.write(packet, 5, packet.length - 5);
        }
        assertEquals(900, sent.size());
        // The last write is the single byte 0x06 of the reboot step.
        assertArrayEquals(new byte[]{0x06}, rope.written.get(rope.written.size() - 1));
        assertFalse(rope.isConnected());
    }

    @Test
    public void invalidOrUnreadableFileFailsWithoutConnecting() throws Exception {
        // One empty partition writes a zero length, which the codec rejects, so the file yields no
        // partitions.
        upgrade(new byte[0]);
        // A path that can't be opened gives the same status.
        ICDeviceManager.shared().upgradeDevice(device, "/no/such/file");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("ICUpgradeStatusFailFileInvalid 0", "ICUpgradeStatusFailFileInvalid 0"), events);
        // Both failures come before any connection is made.
        assertTrue(rope.written.isEmpty() && !rope.isConnected());
    }

    @Test
    public void unexpectedDisconnectReconnectsAndRemoveDeviceStops() throws Exception {
        rope.answer = data -> null;
        // The first write cuts the link before its result, and no replies come, so the upgrade
        // can't go further.
        rope.drop = true;
        upgrade(new byte[600]);
        assertTrue(rope.isConnected());
        // One write cut by the drop and one more after the SDK reconnected.
        assertEquals(2, rope.written.size());
        ICDeviceManager.shared().removeDevice(device, (d, code) -> { });
        ShadowLooper.idleMainLooper();
        assertFalse(rope.isConnected() || rope.notifying);
        // Over the whole run there is one event, a disconnection, and no upgrade status.
        assertEquals(Arrays.asList("ICDeviceConnectStateDisconnected"), events);
    }
}
