/*
 * Holds a user's name, credential counts and frozen flag, and serializes them with the nested
 * limit into one JSON string through an insertion-ordered map and Gson.
 */
package com.lannomex.bluetooth.blehomelibrary.HomeBleLock;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

public class HomeUser {
    public byte userid = (byte) 0; // 10进制用户id
    public String username = ""; // 用户名称
    public byte cardnum = (byte) 0; // 卡片数量
    public byte fingernum = (byte) 0; // 指纹数量
    public boolean userlock = false; // 冻结状态
    public HomeLimitData limitData = null;

    /**
     * 转换为json
     */
    public String ToJsonString() {
        LinkedHashMap<String, String> jsonMap = new LinkedHashMap<String, String>();
        jsonMap.put("UserId", Byte.toString(userid));
        jsonMap.put("UserName", username.trim());
        jsonMap.put("CardCount", Byte.toString(cardnum));
        jsonMap.put("FingerCount", Byte.toString(fingernum));
        jsonMap.put("Frozen", Boolean.toString(userlock));
        // limitData must be set first; its JSON goes in as a string value, so Gson escapes it
        // rather than nesting an object.
        jsonMap.put("LimitData", limitData.ToJsonString());
        Gson gson = new Gson();
        String jsonValue = gson.toJson(jsonMap);
        return jsonValue;
    }


}
