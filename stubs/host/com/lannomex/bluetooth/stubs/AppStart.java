/*
 * The start: runs the app under Robolectric, its host, as its users start it. The stub cloud service is
 * started beside it, the permissions are granted, Bluetooth is on, and MainActivity's bind of CloudService
 * creates that service as a phone does, so its queue runs; SplashscreenActivity is launched and
 * followed to the screen it reaches, whose picture and visible text are written to
 * <build dir>/start/screen.png and screen.txt. Run it with the README's start command.
 */
package com.lannomex.bluetooth.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockblueRent.CloudService;
import com.lannomex.bluetooth.anlockblueRent.MainActivity;
import com.lannomex.bluetooth.anlockblueRent.SplashscreenActivity;
import com.lannomex.bluetooth.stubs.ble.RentLockStandIn;
import com.lannomex.bluetooth.stubs.ble.StandInRadio;
import com.lannomex.bluetooth.stubs.ble.WifiBoxStandIn;
import com.lannomex.bluetooth.stubs.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CloudServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                    .setEnabled(true);
            bindCloudService(app);
            StandInRadio radio = new StandInRadio();
            radio.add(new WifiBoxStandIn("C4:00:00:00:00:04", "WIFIBOX-01", "89860000000000000001"));
            radio.add(new RentLockStandIn("C4:00:00:00:01:01", "101", "5A3C", CloudServer.APART_PASS));   // the seeded apartment's key and lock password
            radio.add(RentLockStandIn.awaitingInit("C4:00:00:00:01:02", "NEWLOCK"));

            Activity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity shown = next == null ? splash
                    : Robolectric.buildActivity(MainActivity.class, next).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            write(shown);
        } finally {
            CloudServer.stop();
        }
    }

    /** The phone's part of MainActivity's bindService: CloudService is created and the binder of its onBind handed back. */
    public static CloudService bindCloudService(Application app) {
        // Unlike a phone, where the system creates the service and calls onBind only when an app
        // first binds, here the service is created and onBind is called up front, before any
        // activity exists. Robolectric then hands that one binder to every bindService for the
        // component.
        CloudService service = Robolectric.buildService(CloudService.class).create().get();
        Intent intent = new Intent(app, CloudService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Writes the screen's picture and the text a user sees on it. */
    static void write(Activity activity) throws Exception {
        File dir = new File(System.getProperty("start.dir", "target/start"));
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        visibleText(root, text);
        try (OutputStream out = new FileOutputStream(new File(dir, "screen.txt"))) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void visibleText(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleText(group.getChildAt(i), text);
            }
        }
    }
}
