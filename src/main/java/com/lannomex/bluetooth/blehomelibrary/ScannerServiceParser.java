/*
 * Scans raw advertising bytes field by field, and uses one shared pass (decodeDeviceType) to
 * decide acceptance and the device type. Three public filters, one per kind of scan, compare that
 * type. decodeDeviceName walks the same records separately. Later fields of the same kind
 * overwrite earlier ones, except that a complete name ends the name search.
 */
package com.lannomex.bluetooth.blehomelibrary;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads a legacy advertising record ([len][type][len-1 data bytes]...) for BleDeviceScan. A device
 * is accepted when a 128-bit service UUID field (0x06/0x07) holds the wanted service
 * (little-endian, as LannomexBleScan.decodeDeviceAdvData compares it), when required its Flags
 * (0x01) say general or limited discoverable, and its device type suits the scan: the type is
 * byte [2] of the manufacturer data of company 0x0769 (0xFF field "69 07 type voltage ...").
 * Door controls (3) and Wi-Fi gateways (4) have their own scans; the rent/home scan takes the
 * other types and devices that send no manufacturer data.
 */
public class ScannerServiceParser {

    private static final int FLAGS_BIT = 0x01;
    private static final int SERVICES_MORE_AVAILABLE_128_BIT = 0x06;
    private static final int SERVICES_COMPLETE_LIST_128_BIT = 0x07;
    private static final int SHORTENED_LOCAL_NAME = 0x08;
    private static final int COMPLETE_LOCAL_NAME = 0x09;
    private static final int MANUFACTURER_DATA = 0xFF;

    private static final byte FLAG_LIMITED_DISCOVERABLE = 0x01;
    private static final byte FLAG_GENERAL_DISCOVERABLE = 0x02;

    private static final int DEVICE_TYPE_DOORCONTROL = 3;
    private static final int DEVICE_TYPE_WIFIGATEWAY = 4;
    /** 无厂商数据 */
    private static final int DEVICE_TYPE_NONE = -1;

    /** 取广播中的设备名称（完整名或缩写名），没有时为 null */
    public static String decodeDeviceName(byte[] data) {
        String name = null;
        if (data == null)
            return null;
        int index = 0;
        while (index < data.length) {
            // A length of 0 marks the padding that ends the data. A field whose last byte, at
            // index + fieldLength, would fall outside the array also stops the walk, so truncated
            // records are read only up to that point.
            int fieldLength = data[index] & 0xFF;
            if (fieldLength == 0 || index + fieldLength >= data.length)
                break;
            int fieldName = data[index + 1] & 0xFF;
            if (fieldName == COMPLETE_LOCAL_NAME || fieldName == SHORTENED_LOCAL_NAME) {
                // The name takes fieldLength - 1 bytes, because the length counts the type byte. A
                // shortened name is kept but the search continues, so a complete name appearing
                // later replaces it.
                name = new String(data, index + 2, fieldLength - 1, StandardCharsets.UTF_8);
                if (fieldName == COMPLETE_LOCAL_NAME)
                    break;
            }
            index += fieldLength + 1;
        }
        return name;
    }

    /** 门锁（出租/家居）扫描 */
    public static boolean decodeDeviceAdvDataNew(byte[] data, UUID requiredUUID, boolean discoverableRequired) {
        int type = decodeDeviceType(data, requiredUUID, discoverableRequired);
        // Accepts DEVICE_TYPE_NONE (no manufacturer data) and every type except the two with their
        // own scans. -2 means rejected.
        return type != -2 && type != DEVICE_TYPE_DOORCONTROL && type != DEVICE_TYPE_WIFIGATEWAY;
    }

    /** Wi-Fi 网关扫描 */
    public static boolean decodeDeviceAdvWifibox(byte[] data, UUID requiredUUID, boolean discoverableRequired) {
        return decodeDeviceType(data, requiredUUID, discoverableRequired) == DEVICE_TYPE_WIFIGATEWAY;
    }

    /** 门禁扫描 */
    public static boolean decodeDeviceAdvDoorControl(byte[] data, UUID requiredUUID, boolean discoverableRequired) {
        return decodeDeviceType(data, requiredUUID, discoverableRequired) == DEVICE_TYPE_DOORCONTROL;
    }

    /**
     * Returns the device type of an accepted record, DEVICE_TYPE_NONE when it carries no 0x0769
     * manufacturer data, or -2 when the service or the discoverable flag is missing.
     */
    private static int decodeDeviceType(byte[] data, UUID requiredUUID, boolean discoverableRequired) {
        if (data == null)
            return -2;
        // Without the requirement, connectable starts true, but a Flags field that has neither
        // discoverable bit still sets it false.
        boolean connectable = !discoverableRequired;
        boolean valid = false;
        int deviceType = DEVICE_TYPE_NONE;
        int index = 0;
        while (index < data.length) {
            int fieldLength = data[index] & 0xFF;
            if (fieldLength == 0 || index + fieldLength >= data.length)
                break;
            int fieldName = data[index + 1] & 0xFF;
            if (fieldName == SERVICES_MORE_AVAILABLE_128_BIT || fieldName == SERVICES_COMPLETE_LIST_128_BIT) {
                // The data bytes run from index + 2 up to index + fieldLength, so a field of
                // length 17 holds exactly one UUID. A partial UUID at the end is skipped.
                for (int i = index + 2; i + 16 <= index + fieldLength + 1; i += 16) {
                    if (decodeService128BitUUID(data, i).equals(requiredUUID)) {
                        valid = true;
                    }
                }
            }
            if (fieldName == FLAGS_BIT && fieldLength >= 2) {
                connectable = (data[index + 2] & (FLAG_GENERAL_DISCOVERABLE | FLAG_LIMITED_DISCOVERABLE)) > 0;
            }
            if (fieldName == MANUFACTURER_DATA && fieldLength >= 4
                    && data[index + 2] == (byte) 0x69 && data[index + 3] == (byte) 0x07) {
                // The type byte is signed, so a value above 0x7F arrives negative; 0xFE, for
                // example, becomes -2 and reads as rejected.
                deviceType = data[index + 4];
            }
            index += fieldLength + 1;
        }
        // The service check and the flag check are applied only after the whole record has been
        // read, so the order of the fields does not matter.
        if (!valid || !connectable)
            return -2;
        return deviceType;
    }

    /** 广播中的 128 位 UUID 为小端字节序 */
    private static UUID decodeService128BitUUID(byte[] data, int offset) {
        long lsb = 0;
        long msb = 0;
        // Bytes offset..offset+7 form the low half and offset+8..offset+15 the high half, each
        // read backwards, so the last byte in the advertisement becomes the first byte of the
        // UUID.
        for (int i = 7; i >= 0; i--) {
            lsb = (lsb << 8) | (data[offset + i] & 0xFF);
        }
        for (int i = 15; i >= 8; i--) {
            msb = (msb << 8) | (data[offset + i] & 0xFF);
        }
        return new UUID(msb, lsb);
    }
}
