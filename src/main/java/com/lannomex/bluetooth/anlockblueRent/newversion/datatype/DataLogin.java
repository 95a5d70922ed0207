/*
 * Holds what a login call returns: the user name, the expiry time, the token and the apartment
 * logged into.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion.datatype;

import com.lannomex.bluetooth.anlockblueRent.hotel.DataApart;

import java.util.Date;

/**
 * @explain:获取登录信息返回的返回值
 */

public class DataLogin {
    public String loginUser;//返回登录用户名
    public Date Expires;//返回有效期
    public String token;//返回登陆密钥
    public DataApart loginApart;//返回当前登录公寓信息
}
