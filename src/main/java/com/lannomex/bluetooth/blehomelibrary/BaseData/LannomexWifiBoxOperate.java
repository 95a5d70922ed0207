/*
 * Builds write-command frames for the Wi-Fi box, with one static factory per setting plus a
 * restart. Each factory creates a LannomexWifiBoxProtocol with the WRITE command, the setting's
 * data mark and a length byte, then copies any arguments into the 16-byte payload. It returns the
 * unserialized object, so the caller still has to call ToTargetDevice to get the 20 bytes to send.
 * Any exception while building, such as a null array or a payload longer than 16 bytes, is logged
 * and turns into a null return.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import android.util.Log;

public class LannomexWifiBoxOperate {
    private static final String TAG = "LannomexWifiBoxOperate";

    /**
     * The length byte is the array length cast to byte, and the bytes land at payload offset 0
     * with the rest left zero. For example, new byte[]{0x01,0x02} gives length 2 and payload 01 02
     * followed by fourteen zeros. An array longer than 16 bytes makes arraycopy throw, so the
     * method returns null.
     */
    public static LannomexWifiBoxProtocol SendCommandSetWifiApart(byte[] apartno)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_APARTNO, (byte)apartno.length);
            System.arraycopy(apartno,0,sendData.frameData,0,apartno.length);
        }
        catch(Exception ex)
        {
            // Clearing sendData lets the single return below report the failure, so callers must
            // null-check the result.
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    /**
     * Packs build, floor and channel into payload bytes 0, 1 and 2 in that order, with length 3.
     * It uses the same APARTNO data mark as SendCommandSetWifiApart, so the two frames differ only
     * in payload and length.
     */
    public static LannomexWifiBoxProtocol SendCommandSetGatewayStorePara(byte build,byte floor,byte channel)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            byte[] paraarray={build,floor,channel};
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_APARTNO, (byte)paraarray.length);
            System.arraycopy(paraarray,0,sendData.frameData,0,paraarray.length);
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }


    /**
     * Same pattern as SendCommandSetWifiApart but under the STOREKEY mark: the length is
     * inbytes.length, and at most 16 bytes fit.
     */
    public static LannomexWifiBoxProtocol SendCommandSetGatewayStorekey(byte[] inbytes)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_STOREKEY, (byte)inbytes.length);
            System.arraycopy(inbytes,0,sendData.frameData,0,inbytes.length);
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    /**
     * Sends the bytes as given under the IP mark. Nothing here checks their count or order beyond
     * the 16-byte payload limit.
     */
    public static LannomexWifiBoxProtocol SendCommandSetWifiIp(byte[] serverip)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_IP, (byte)serverip.length);
            System.arraycopy(serverip,0,sendData.frameData,0,serverip.length);
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    public static LannomexWifiBoxProtocol SendCommandSetWifiPort(byte[] port)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_PORT, (byte)port.length);
            System.arraycopy(port,0,sendData.frameData,0,port.length);
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    public static LannomexWifiBoxProtocol SendCommandSetWifiSSID(byte[] ssid)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSID, (byte)ssid.length);
            System.arraycopy(ssid,0,sendData.frameData,0,ssid.length);
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    /**
     * Single-byte settings set length 1 and write only payload byte 0. For value 0x05 the payload
     * is 05 followed by fifteen zeros.
     */
    public static LannomexWifiBoxProtocol SendCommandSetGatewayHeartTime(byte value)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_HEARTBEAT, (byte)1);
            sendData.frameData[0]=value;
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    /**
     * Password bytes go in unmodified. A password longer than 16 bytes yields null rather than a
     * truncated frame.
     */
    public static LannomexWifiBoxProtocol SendCommandSetWifiSSIDPASS(byte[] ssidpass)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDPASS, (byte)ssidpass.length);
            System.arraycopy(ssidpass,0,sendData.frameData,0,ssidpass.length);
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    /**
     * Like SendCommandSetGatewayHeartTime, this sends one byte with length 1, here under the
     * SSIDTYPE mark.
     */
    public static LannomexWifiBoxProtocol SendCommandSetWifiSSIDType(byte ssidtype)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDTYPE, (byte)1);
            sendData.frameData[0]=ssidtype;
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    /**
     * The name is capped by the 16-byte payload, and a longer name returns null.
     */
    public static LannomexWifiBoxProtocol SendCommandSetWifiBoxName(byte[] boxname)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_DEVICENAME, (byte)boxname.length);
            System.arraycopy(boxname,0,sendData.frameData,0,boxname.length);
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    /**
     * Declares a length of 1 but writes no payload, so the frame carries a single zero byte under
     * the BOXRESTART mark.
     */
    public static LannomexWifiBoxProtocol SendCommandRestart()
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_BOXRESTART, (byte)1);
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    /**
     * The BAK variants repeat SendCommandSetWifiSSID, SendCommandSetWifiSSIDPASS and
     * SendCommandSetWifiSSIDType under the SSIDBAK, SSIDPASSBAK and SSIDTYPEBAK marks, and
     * otherwise build identical frames.
     */
    public static LannomexWifiBoxProtocol SendCommandSetWifiSSIDBAK(byte[] ssid)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDBAK, (byte)ssid.length);
            System.arraycopy(ssid,0,sendData.frameData,0,ssid.length);
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    public static LannomexWifiBoxProtocol SendCommandSetWifiSSIDPASSBAK(byte[] ssidpass)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDPASSBAK, (byte)ssidpass.length);
            System.arraycopy(ssidpass,0,sendData.frameData,0,ssidpass.length);
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }

    public static LannomexWifiBoxProtocol SendCommandSetWifiSSIDTypeBAK(byte ssidtype)
    {
        LannomexWifiBoxProtocol sendData;
        try {
            sendData = new LannomexWifiBoxProtocol(LannomexWifiBoxProtocol.WIFIBOX_COMMAND_WRITE, LannomexWifiBoxProtocol.WIFIBOX_PARM_SSIDTYPEBAK, (byte)1);
            sendData.frameData[0]=ssidtype;
        }
        catch(Exception ex)
        {
            sendData=null;
            Log.e(TAG,ex.getMessage());
        }
        return sendData;
    }


}
