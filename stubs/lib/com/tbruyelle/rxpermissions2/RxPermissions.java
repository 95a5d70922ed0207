/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2.RxPermissions): only what the
 * project calls.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Asks the activity for runtime permissions. On subscribe, each permission already granted is emitted
 * at once; the others are requested from the system in one request (through a headless fragment that
 * receives the answer) and emitted when it answers. Then the Observable completes. Subscribe on the
 * UI thread.
 */
public class RxPermissions {
    static final String TAG = "RxPermissions";

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(ObservableEmitter<Permission> emitter) {
                ArrayList<String> toRequest = new ArrayList<String>();
                for (String permission : permissions) {
                    // Every permission goes through checkSelfPermission here, whereas the library
                    // treats all permissions as granted below Android 6.0 and emits policy-revoked
                    // ones as denied without asking.
                    if (mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                        emitter.onNext(new Permission(permission, true, false));
                    } else {
                        toRequest.add(permission);
                    }
                }
                if (toRequest.isEmpty()) {
                    emitter.onComplete();
                } else {
                    fragment().request(toRequest.toArray(new String[toRequest.size()]), emitter);
                }
            }
        });
    }

    private RxPermissionsFragment fragment() {
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }
}
