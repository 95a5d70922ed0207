/*
 * Turns a SOAP response object into a result code, a message and a JSON data string by reading
 * each property by name.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion.datatype;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * @explain: 返回数据封装
 */

public class DataResult {
    public int resultCode;//0,成功，1，失败
    public String message;//返回的消息
    public String data;//返回数据是JSON格式，转化后二次提取

    public DataResult(SoapObject soapObject) throws Exception {
        PropertyInfo propertyInfo = new PropertyInfo();
        //初始化变量
        String tempdata;
        String tempobj;
        for (int j = 0; j < soapObject.getPropertyCount(); j++) {//先封装好SOAPOBJECT结构
            // One PropertyInfo is reused for every property; only its name is read from it.
            soapObject.getPropertyInfo(j, propertyInfo);
            tempdata = propertyInfo.getName();
            tempobj = soapObject.getProperty(tempdata.trim()).toString();
            // A property whose text is anyType{} is stored as an empty string.
            if (tempobj.equals("anyType{}") == true)
                tempobj = "";
            switch (tempdata) {
                case "resultCode":
                    // A non-numeric or empty value throws NumberFormatException out of the
                    // constructor. If there is no resultCode property, resultCode stays 0.
                    resultCode = Integer.parseInt(tempobj);
                    break;
                case "message":
                    message = tempobj;
                    break;
                case "data":
                    data = tempobj;
                    break;
                // Unknown property names are ignored, and message and data stay null if they are
                // absent.
                default:
                    break;
            }
        }

    }
}
