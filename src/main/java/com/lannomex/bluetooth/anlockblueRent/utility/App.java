/*
 * Application subclass exposing one static, initially null, string-to-long map.
 */
package com.lannomex.bluetooth.anlockblueRent.utility;

import android.app.Application;

import java.util.Map;

public class App extends  Application
{
    public static Map<String,Long> map;

}
