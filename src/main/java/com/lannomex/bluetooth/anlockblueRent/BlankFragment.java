/*
 * A help page built entirely in code. onCreateView wraps a single TextView holding a fixed help
 * text in a white ScrollView, and onResume sets the activity title to 帮助 each time the page comes
 * back into view.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The help page: a short text on what each menu item does.
 */
public class BlankFragment extends Fragment {

    /**
     * One static string; paragraphs are separated by plain \n\n, which the TextView shows as blank
     * lines.
     */
    private static final String HELP_TEXT =
            "使用帮助\n\n"
            + "首次使用任一功能前需要登录门店帐号。\n\n"
            + "房间管理: 按楼栋查看房间, 搜索房号, 设置锁类型, 修改或删除房间; 点击新增房间可初始化门锁, 点击其他房间进入租客管理(入住、续租、退房、门卡、密码、二维码)。\n\n"
            + "楼栋管理: 查看各楼栋的房间数量, 添加或删除楼栋(有房间的楼栋不能删除)。\n\n"
            + "门禁管理: 添加、删除门禁/梯控, 通过蓝牙初始化设备, 显示通开二维码。\n\n"
            + "锁状态查看: 扫描并选择门锁, 查看用户数量、电压、锁内时钟和固件版本。\n\n"
            + "选房开门: 扫描并选择门锁, 连接后开门。\n\n"
            + "开锁日志: 扫描并选择门锁, 查看锁内开门记录。\n\n"
            + "管家帐号: 管理员可添加、修改、删除管家帐号及修改密码。\n\n"
            + "门锁巡查: 选择楼栋后扫描门锁广播, 标记已巡查房间及电压并上传。\n\n"
            + "系统设置: 清除登录信息, 修改密码, 工程模式, 短信帐号, 入住默认设置, 联网锁WIFI盒子设置。\n\n"
            + "使用蓝牙功能时请打开手机蓝牙并靠近设备。";

    /**
     * Takes no arguments and sets no Bundle, so every instance is identical.
     */
    public static BlankFragment newInstance() {
        return new BlankFragment();
    }

    public BlankFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Converts 16 dp to pixels for the current screen, and the cast truncates the result: at
        // density 2.0 this gives 32 px. The text size below is in sp, so it also follows the
        // user's font scale.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setBackgroundColor(Color.WHITE);
        TextView txtHelp = new TextView(getActivity());
        txtHelp.setPadding(pad, pad, pad, pad);
        txtHelp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        txtHelp.setTextColor(Color.DKGRAY);
        txtHelp.setText(HELP_TEXT);
        scrollView.addView(txtHelp);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume rather than once at creation, so it is restored
        // whenever this page returns to the front.
        getActivity().setTitle("帮助");
    }
}
