/*
 * Keeps the login that all screens share for the life of the process: apartment, token, login flag
 * and building list, read and written directly by the activities.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockblueRent.hotel.DataApart;
import com.lannomex.bluetooth.anlockblueRent.hotel.DataHouseType;
import com.lannomex.bluetooth.anlockblueRent.newversion.datatype.DataLogin;

import java.util.ArrayList;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Holds the login of the running app: the apartment, the login token, and the building list.
 */
public class MainApplication extends Application {

    public DataApart apart = null;            //当前登录公寓
    public DataLogin dataLogin = null;        //登录信息(token)
    public boolean loginState = false;        //是否已登录
    public ArrayList<DataHouseType> housttypelist = new ArrayList<DataHouseType>();  //楼栋列表
    public ArrayList<Card> tempcards = null;  //房间卡片(进入房间时传递)

    /**
     * 登录授权过期(resultCode -2): 退出登录,下次操作时重新登录
     */
    public void AuthFail() {
        // Only loginState changes; apart and dataLogin stay set. The toast is posted to the main
        // looper, so this may be called from a network thread.
        loginState = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.this, "登录授权过期,请重新登录", Toast.LENGTH_LONG).show();
            }
        });
    }
}
