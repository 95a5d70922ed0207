/*
 * Launch screen that checks for Bluetooth, BLE support and a network, then asks for location and
 * storage permissions, asks for Bluetooth to be turned on if needed, and opens MainActivity after
 * a delay. onCreate keeps the Bluetooth manager and adapter in GlobalData, and onStart runs the
 * permission request every time the activity starts. accessMap records which permissions were
 * granted; when all are, the flow either starts the Bluetooth enable request (answered in
 * onActivityResult) or goes straight to startMainDelayed. Any denial finishes the activity.
 */
package com.lannomex.bluetooth.anlockblueRent;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockblueRent.appmsg.AppMsg;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SplashscreenActivity extends Activity {


    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Milliseconds before MainActivity opens; it is raised by 2000 each time the Bluetooth enable
     * request is shown, e.g. 2000 + 2000 = 4000 ms after one request.
     */
    private int DELAY=2000;
    private static final String TAG = SplashscreenActivity.class.getSimpleName();

    /**
     * Permission name to granted flag; CheckAccess combines all the values.
     */
    Map<String, Boolean> accessMap = new HashMap<String, Boolean>();

    /**
     * ANDs every recorded flag, so one false gives false; an empty map gives true.
     */
    public boolean CheckAccess() {
        boolean result = true;

        Iterator<Map.Entry<String, Boolean>> iter = accessMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = iter.next();

            boolean val = entry.getValue();
            result = result && val;
        }

        return result;
    }

    private  void requestPermissions() {

        RxPermissions rxPermission = new RxPermissions(this);
        // Every permission asked for starts as not granted, so CheckAccess() is true only once all are.
        accessMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        accessMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);

        // requestEach emits one Permission per name, so this consumer runs once per permission;
        // only the emission that completes the set sees CheckAccess() become true.
        rxPermission.requestEach(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            // Only names that were put in the map above are recorded; any other
                            // name is ignored.
                            if (accessMap.containsKey(permission.name)) {
                                accessMap.put(permission.name, permission.granted);
                            }

                            if (CheckAccess()) {
                                if (!GlobalData.isBLEEnabled(SplashscreenActivity.this)) {
                                    DELAY+=2000;
                                    final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    // Uses request code 0, which is the value onActivityResult
                                    // checks, not REQUEST_ENABLE_BT.
                                    startActivityForResult(enableIntent, 0);
                                }
                                else {
                                    startMainDelayed();
                                }
                            }

                            // `permission.name` is granted !
                            Log.d(TAG, permission.name + " is granted.");
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            Log.d(TAG, permission.name + " is denied. More info should be provided.");
                            finish();
                        } else {
                            // Denied permission without ask never again
                            Log.d(TAG, permission.name + " is denied.");
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        GlobalData.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth, which the check below catches.
        GlobalData.mBluetoothAdapter = GlobalData.bluetoothManager.getAdapter();

        mBluetoothAdapter=GlobalData.mBluetoothAdapter;
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
            return;
        }

        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this,R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            return;
        }


        ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // a device without Wi-Fi or mobile network has no NetworkInfo for it
        boolean wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && con.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        boolean internet = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) .isConnectedOrConnecting();

        // Because == binds tighter than |, this reads as wifi | internet; when either network is
        // up nothing happens, otherwise a sticky warning is shown.
        if(wifi| internet == true ){
        }else {
            showMessage("没检查测到网络,请连接互联网", 2);
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        requestPermissions();
    }

    // Result of the "turn Bluetooth on" request (code 0): go on to the menu, or leave if refused.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 0)
            return;
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        startMainDelayed();
    }

    // Opens the menu (MainActivity) after DELAY and closes the splash.
    private void startMainDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(SplashscreenActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }, DELAY);
    }

    /**
     * Back does nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Click listener for the sticky message's remove button; it cancels the message it was built
     * with.
     */
    class CancelAppMsg  implements View.OnClickListener {
        private final AppMsg mAppMsg;

        CancelAppMsg(AppMsg appMsg) {
            mAppMsg = appMsg;
        }

        @Override
        public void onClick(View v) {
            mAppMsg.cancel();
        }
    }

    /**
     * Status 0 shows an info message, 1 a confirm message, and 2 a sticky message with a remove
     * button. Any other status leaves appMsg null, and the calls after the switch then throw a
     * NullPointerException.
     */
    public void showMessage(String msg,int status) {
        AppMsg appMsg=null;
        switch (status)
        {
            case 0:
                appMsg = AppMsg.makeText(this,msg, AppMsg.STYLE_INFO);
                break;
            case 1:
                appMsg = AppMsg.makeText(this,msg,AppMsg.STYLE_CONFIRM);
                break;
            case 2:
                // Sticky message, removed with its button
                AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_STICKY, R.color.confirm);
                appMsg = AppMsg.makeText(this, msg, style, R.layout.sticky);
                appMsg.getView().findViewById(R.id.remove_btn)
                        .setOnClickListener(new CancelAppMsg(appMsg));
                break;
        }

        appMsg.setLayoutGravity(Gravity.BOTTOM);
        appMsg.setAnimation(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        appMsg.show();
    }

}
