/*
 * Parses raw advertisement bytes. parseFromBytes walks the length-type-data structures. It hands
 * service UUID lists to addUuids with their byte width and copies the manufacturer data. addUuids
 * reverses each entry's bytes into hex and completes 16- and 32-bit entries with the standard
 * Bluetooth base UUID.
 */
package zalvotia.net.cn.iMultimeterLibrary.scandecoder;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The parts of an LE advertisement that the scan needs: its service UUIDs and its
 * manufacturer-specific data.
 */
public class ScanRecord {
    /**
     * Advertising data type codes. Partial and complete lists of each width are parsed the same
     * way.
     */
    private static final int TYPE_UUID16_PARTIAL = 0x02;
    private static final int TYPE_UUID16 = 0x03;
    private static final int TYPE_UUID32_PARTIAL = 0x04;
    private static final int TYPE_UUID32 = 0x05;
    private static final int TYPE_UUID128_PARTIAL = 0x06;
    private static final int TYPE_UUID128 = 0x07;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    /**
     * The base UUID's fixed tail. 16- and 32-bit UUIDs are placed in front of it.
     */
    private static final String BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

    private final List<ParcelUuid> serviceUuids;
    private final byte[] manufacturerSpecificData;

    private ScanRecord(List<ParcelUuid> serviceUuids, byte[] manufacturerSpecificData) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * Null when the advertisement lists no service UUID.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * The whole payload of the manufacturer-specific structure, company bytes included (the meter
     * puts AC FF first); null when there is none.
     */
    public byte[] getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * Reads the advertisement's length-type-data structures up to the first empty one.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        List<ParcelUuid> uuids = new ArrayList<>();
        byte[] manufacturerData = null;
        int pos = 0;
        while (pos < scanRecord.length) {
            // A length byte counts the type byte plus the data.
            int length = scanRecord[pos++] & 0xFF;
            // A zero length ends the record, and a structure running past the array ends parsing.
            // In both cases the rest is dropped without an error.
            if (length == 0 || pos + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos] & 0xFF;
            int start = pos + 1;
            int dataLength = length - 1;
            switch (type) {
                case TYPE_UUID16_PARTIAL:
                case TYPE_UUID16:
                    addUuids(uuids, scanRecord, start, dataLength, 2);
                    break;
                case TYPE_UUID32_PARTIAL:
                case TYPE_UUID32:
                    addUuids(uuids, scanRecord, start, dataLength, 4);
                    break;
                case TYPE_UUID128_PARTIAL:
                case TYPE_UUID128:
                    addUuids(uuids, scanRecord, start, dataLength, 16);
                    break;
                case TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // A later manufacturer structure replaces an earlier one, so only the last one
                    // is kept.
                    manufacturerData = Arrays.copyOfRange(scanRecord, start, start + dataLength);
                    break;
                default:
                    break;
            }
            // pos sits on the type byte, so adding length lands on the next length byte. For 03 03
            // 34 12: length 3, type 03, one 16-bit entry from 34 12, then pos becomes 4.
            pos += length;
        }
        // An empty list is turned into null, which callers must check.
        return new ScanRecord(uuids.isEmpty() ? null : uuids, manufacturerData);
    }

    /**
     * UUIDs are sent least significant byte first.
     */
    private static void addUuids(List<ParcelUuid> uuids, byte[] data, int start, int length, int size) {
        // A trailing fragment shorter than size is skipped.
        for (int offset = start; offset + size <= start + length; offset += size) {
            StringBuilder hex = new StringBuilder();
            // Writes the bytes last to first. For 34 12 this gives "1234", which becomes
            // 00001234-0000-1000-8000-00805f9b34fb.
            for (int i = offset + size - 1; i >= offset; i--) {
                hex.append(String.format("%02x", data[i] & 0xFF));
            }
            if (size == 16) {
                // Hyphens are inserted from the right end, so the earlier positions stay valid. 32
                // hex digits become groups of 8-4-4-4-12.
                hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
                uuids.add(new ParcelUuid(UUID.fromString(hex.toString())));
            } else {
                // A 16-bit entry gives four hex digits, so "0000" fills the first eight. A 32-bit
                // entry fills them itself.
                String prefix = size == 2 ? "0000" : "";
                uuids.add(new ParcelUuid(UUID.fromString(prefix + hex + BASE_UUID_TAIL)));
            }
        }
    }
}
