/*
 * Packs a door-access credential into a 44-byte frame and returns it as Base64 text for a QR code.
 * GetQRCodeString writes fixed bytes and the inputs at set offsets, including two times from
 * SecurityEncode.GetAnlcokTime, and adds a one-byte sum and two random bytes. It then XORs the
 * frame from index 2 onward with the array that SecurityEncode.PrngEncptyControl returns for it.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.util.Base64;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.security.SecureRandom;
import java.util.Date;

public class AccessDoorControl {


    /**
     * @param apartKey 设备凭证
     * @param userflag 用户标志
     * @param startTime 开始生效时间
     * @param endTime 结束时间
     * @param startBuildKey 起始楼栋
     * @param endBuildkey 结束楼栋
     * @param startFloorKey 起始楼层
     * @param endFloorKey 结束楼层
     * @return base64字符串
     */
    public static String GetQRCodeString(String apartKey,String userflag,Date startTime,Date endTime,byte startBuildKey,byte endBuildkey,byte  startFloorKey,byte  endFloorKey) {
        String result = "";
        try {
            // Layout: 0-1 random, 2-3 fixed, 4-15 credential, 16 fixed, 17-25 user flag, 26 fixed,
            // 27-30 building and floor keys, 31 fixed, 32-35 start time, 36 fixed, 37-40 end time,
            // 41 fixed, 42 sum, 43 zero.
            byte[] SendFrame = new byte[44];
            SendFrame[0] = 0;
            SendFrame[1] = 0;
            SendFrame[2] = 0x26;
            SendFrame[3] = 0x1C;

            // getBytes uses the platform charset. A credential over 12 bytes runs into the
            // following slots, and one too long for the frame throws, so the exception text is
            // returned.
            byte[] apartkeybyte = apartKey.trim().getBytes();
            System.arraycopy(apartkeybyte, 0, SendFrame, 4, apartkeybyte.length);

            SendFrame[16] = 0x29;

            byte[] userbytes = userflag.getBytes();
            System.arraycopy(userbytes, 0, SendFrame,17, userbytes.length);

            SendFrame[26] = 0x34;
            SendFrame[27] = startBuildKey;
            SendFrame[28] = endBuildkey;
            SendFrame[29] = startFloorKey;
            SendFrame[30] = endFloorKey;

            SendFrame[31] = 0x44;
            System.arraycopy(SecurityEncode.GetAnlcokTime(startTime), 0, SendFrame, 32, 4);

            SendFrame[36] = 0x54;
            System.arraycopy(SecurityEncode.GetAnlcokTime(endTime), 0, SendFrame, 37, 4);

            SendFrame[41] = (byte) 0xf1;

            // Byte addition wraps, so if bytes 2 to 40 add up to 300, byte 42 stores 44.
            byte sum = 0;
            for (int i = 2; i < 41; i++) {
                sum += SendFrame[i];
            }
            SendFrame[42] = sum;

            SendFrame[43] = 0;

            byte[] randombyte = new byte[4];

            SecureRandom random = new SecureRandom();
            random.nextBytes(randombyte);

            // Only two of the four random bytes are used. They are written before the frame goes
            // to PrngEncptyControl, and the XOR loop starts at 2, so they stay unmasked.
            SendFrame[0] = randombyte[0];
            SendFrame[1] = randombyte[1];

            byte[] qrdataencpty = SecurityEncode.PrngEncptyControl(SendFrame);
            for (int i = 2; i < qrdataencpty.length; i++) {
                SendFrame[i] = (byte) (qrdataencpty[i] ^ SendFrame[i]);
            }
            result = Base64.encodeToString(SendFrame, Base64.DEFAULT);
        } catch (Exception ex) {
           // On any failure, the caller gets the exception text in place of Base64.
           result=ex.toString();
        }
        return result;
    }

}
