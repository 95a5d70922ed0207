package com.lannomex.bluetooth.anlockblueRent.newversion.datatype;

/**
 * @explain: 登录公寓返回值
 */

public class DataLoginApart {
    /**
     * The user ID is a long, while every apartment ID here is a String. Keep these types when
     * filling the fields.
     */
    public long LoginUserid;//返回登录用户ID，MAC固件需要
    public String LoginType;//返回登员类型：“ADMIN”、“NET", "BLE"
    public String ApartId;//返回公寓ID
    public String ApartName;//返回公寓名称
    public String Apartroot;//上级公寓ID，=0：为公司，其他：公寓ID
    public String ApartLogin;//hbrl登录名
    public String ApartPass;//hbrl登录密钥
    public String Apartsms;//短信模板，现在无短信功能，放置手机号码
    public String ApartKey;//公寓公钥，硬件加密时需要，可不用
    public String ApartRom;//公寓锁固件版本号
    public String ApartContent;//公寓简介
    public String ApartRemark;//备注说明
}
