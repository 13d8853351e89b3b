package cn.galvilio.icbleprotocol;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the maker's codec library (no registry serves it), in the README's formats.
public class ICBleProtocol {
    public enum ICBleProtocolVer { ICBleProtocolVerWeightScale, ICBleProtocolVerJumpRopeOTA }

    private static final int GROUP_SIZE = 256;
    private final ICBleProtocolVer ver;
    private String filePath;
    private List<byte[]> partitions;

    private ICBleProtocol(ICBleProtocolVer ver) {
        this.ver = ver;
    }

    public static ICBleProtocol create(ICBleProtocolVer ver) {
        return new ICBleProtocol(ver);
    }

    // The file's partitions: null when it can't be read, none when it doesn't parse exactly.
    private List<byte[]> load(Object path) {
        filePath = String.valueOf(path);
        partitions = null;
        ByteBuffer buf;
        try (RandomAccessFile in = new RandomAccessFile(filePath, "r")) {
            buf = ByteBuffer.allocate((int) in.length());
            in.readFully(buf.array());
        } catch (IOException e) {
            return null;
        }
        partitions = new ArrayList<>();
        while (buf.remaining() >= 4) {
            int length = buf.getInt();
            if (length <= 0 || length > buf.remaining()) break;
            partitions.add(Arrays.copyOfRange(buf.array(), buf.position(), buf.position() + length));
            buf.position(buf.position() + length);
        }
        if (buf.hasRemaining()) partitions.clear();
        return partitions;
    }

    private static int groupCount(byte[] partition) {
        return (partition.length + GROUP_SIZE - 1) / GROUP_SIZE;
    }

    // type 1 loads params' "filepath"; type 0 decodes a packet.
    public List<Map<String, Object>> decodeData(byte[] data, int type, Map<String, Object> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>();
        if (type == 1) {
            List<byte[]> parts = load(params.get("filepath"));
            if (parts == null) return result;
            List<Map<String, Object>> infos = new ArrayList<>();
            for (byte[] partition : parts) {
                HashMap<String, Object> info = new HashMap<>();
                info.put("group_count", groupCount(partition));
                infos.add(info);
            }
            map.put("code", parts.isEmpty() ? 1 : 0);
            map.put("partitions", infos);
        } else if (ver == ICBleProtocolVer.ICBleProtocolVerJumpRopeOTA) {
            map.put("resp_type", data[0] & 0xFF);
        } else if (data[0] == 0x01 && data.length >= 5) {
            ByteBuffer buf = ByteBuffer.wrap(data, 1, 4);
            map.put("type", 1);
            map.put("weight", (buf.getShort() & 0xFFFF) / 100.0);
            map.put("bodyfat", (buf.getShort() & 0xFFFF) / 10.0);
        } else if (data[0] == 0x02 && data.length >= 3) {
            map.put("type", 2);
            map.put("left", data[1] & 0xFF);
            map.put("right", data[2] & 0xFF);
        } else {
            return result;
        }
        result.add(map);
        return result;
    }

    public List<Map<String, Object>> decodeData(byte[] data, int type) {
        return decodeData(data, type, null);
    }

    public List<byte[]> encodeData(Map<String, Object> params, int cmd) {
        List<byte[]> packets = new ArrayList<>();
        if (cmd == 0x10) {
            packets.add(new byte[]{0x10, num(params, "age"), num(params, "height"), num(params, "sex"), num(params, "people_type")});
            return packets;
        }
        if (cmd == 0x05 || cmd == 0x06) {
            packets.add(new byte[]{(byte) cmd});
            return packets;
        }
        List<byte[]> parts = partitions != null && filePath.equals(String.valueOf(params.get("filepath")))
                ? partitions : load(params.get("filepath"));
        if (parts == null) return packets;
        if (cmd == 0x01) {
            packets.add(new byte[]{0x01, (byte) parts.size()});
            return packets;
        }
        int part = num(params, "part_index");
        if (part >= parts.size()) return packets;
        byte[] partition = parts.get(part);
        if (cmd == 0x02) {
            packets.add(ByteBuffer.allocate(8).put((byte) 0x02).put((byte) part)
                    .putInt(partition.length).putShort((short) groupCount(partition)).array());
            return packets;
        }
        // 0x03
        int group = (Integer) params.get("block_index");
        int end = Math.min(partition.length, (group + 1) * GROUP_SIZE);
        for (int from = group * GROUP_SIZE, n = 0; from < end; from += 15, n++) {
            byte[] chunk = Arrays.copyOfRange(partition, from, Math.min(end, from + 15));
            packets.add(ByteBuffer.allocate(5 + chunk.length).put((byte) 0x03).put((byte) part)
                    .putShort((short) group).put((byte) n).put(chunk).array());
        }
        return packets;
    }

    private static byte num(Map<String, Object> params, String key) {
        return (byte) (int) (Integer) params.get(key);
    }
}
