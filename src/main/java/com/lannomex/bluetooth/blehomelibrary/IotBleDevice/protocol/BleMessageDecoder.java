/*
 * Reassembles incoming BLE chunks into frames. writeBleData appends each chunk to a single
 * 10240-byte buffer, and decode scans from the saved read offset for HEAD_DATA followed by a
 * one-byte total frame length. Each complete frame is handed to the registered callback as a
 * BleIotProtocol and removed by compacting the buffer, while bytes that cannot start a frame are
 * dropped one at a time. The two index fields carry the buffer state between calls, so chunks must
 * be written in arrival order.
 */
package com.lannomex.bluetooth.blehomelibrary.IotBleDevice.protocol;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.GlobalBle;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 蓝牙 数据解码类
 *
 */
public class BleMessageDecoder {
    private static final String TAG = BleMessageDecoder.class.getSimpleName();
    /**
     * This is the offset just past the last received byte, where the next chunk is written.
     */
    private int markedWriterIndex;
    /**
     * This is the offset of the first byte decode has not consumed; parsing resumes here on the
     * next write.
     */
    private int markedReaderIndex;
    private BleDecoderCallback callBack = null;

    public void setBleDecoderCallback(BleDecoderCallback callBack) {
        this.callBack = callBack;
    }

    /**
     * The callback runs on the caller's thread inside decode; with no callback set, the frame is
     * dropped.
     */
    public void onDecoderActive(BleIotProtocol value) {
        if (callBack != null) {
            callBack.onDecoderActive(value);
        }
    }

    private ByteBuffer buffer = ByteBuffer.allocate(10240);

    public boolean writeBleData(byte[] data) throws Exception {
        try {
            ((Buffer) buffer).position(markedWriterIndex);
            // A chunk larger than the space left in the buffer throws BufferOverflowException,
            // which is rethrown to the caller.
            buffer.put(data, 0, data.length);
            markedWriterIndex = buffer.position();
            ((Buffer) buffer).position(markedReaderIndex);
            decode();
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    protected void decode() throws Exception {
        // After a frame or a skipped byte, scanning continues only while 17 or more unread bytes
        // remain; otherwise it waits for the next write.
        do {
            int beginReader = buffer.position();
            if (markedWriterIndex - beginReader < 2) {
                markedReaderIndex = beginReader;
                return;
            }
            ((Buffer) buffer).mark();
            if (buffer.get() == ConstantValue.HEAD_DATA) {
                // The length counts the whole frame, including the head and end bytes. For
                // example, length 20 gives 17 content bytes at offsets 2-18 and the end byte at
                // 19.
                int length = buffer.get()&0xFF;
                if (length >= 3) {
                    // 数据未收全，等待后续数据
                    if (markedWriterIndex - beginReader < length) {
                        markedReaderIndex = beginReader;
                        return;
                    }
                    byte[] data = new byte[length - 3];
                    buffer.get(data);
                    GlobalBle.Log(GlobalBle.LogEnum.logw,TAG,"lannomex iotble read BleMessageDecoder:" + SecurityEncode.byteToString(data));

                    ((Buffer) buffer).reset();
                    byte[] srcData = new byte[length];
                    buffer.get(srcData);
                    // receiveBytes always ends with END_DATA, whatever byte arrived in that
                    // position.
                    srcData[srcData.length-1] = ConstantValue.END_DATA;

                    // The bytes received past this frame are moved to the start of the buffer and
                    // parsed next, so a write holding more than one frame delivers each of them.
                    ((Buffer) buffer).limit(markedWriterIndex);
                    buffer.compact();
                    markedWriterIndex = buffer.position();
                    markedReaderIndex = 0;
                    ((Buffer) buffer).position(0);
                    BleIotProtocol iotProtocol = new BleIotProtocol(data);
                    iotProtocol.receiveBytes = srcData;
                    onDecoderActive(iotProtocol);
                    continue;
                }
            }
            ((Buffer) buffer).reset();
            // When there is no head byte or the length is under 3, one byte is dropped and
            // scanning resyncs from the next.
            buffer.get();
            markedReaderIndex = buffer.position();

        } while (markedWriterIndex - markedReaderIndex >= 17);
    }
}
