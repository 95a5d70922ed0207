/*
 * Drops clicks that arrive less than a second after the last accepted one and forwards the rest to
 * onMultiClick. Each listener instance keeps its own timing.
 */
package com.lannomex.bluetooth.anlockblueRent.newversion;

import android.os.SystemClock;
import android.view.View;

/**
 * 防重复点击:同一个按钮在上次有效点击后1秒内的点击被忽略,子类在onMultiClick中处理点击
 */
public abstract class OnMultiClickListener implements View.OnClickListener {
    // 两次有效点击之间的最小间隔(毫秒)
    private static final int MIN_CLICK_DELAY_TIME = 1000;
    // 上次有效点击的时间,初值保证第一次点击有效
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    public abstract void onMultiClick(View v);

    @Override
    public void onClick(View v) {
        // elapsedRealtime counts from boot and ignores wall-clock changes. Accepted clicks at 5000
        // ms and 6000 ms both pass, while one at 5600 ms is dropped.
        long curClickTime = SystemClock.elapsedRealtime();
        if (curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = curClickTime;
            onMultiClick(v);
        }
    }
}
