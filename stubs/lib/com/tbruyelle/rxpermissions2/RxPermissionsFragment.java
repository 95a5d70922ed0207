/*
 * Stand-in for the RxPermissions library: the headless fragment through which RxPermissions asks the
 * system for permissions and receives the answer.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.HashMap;

import io.reactivex.ObservableEmitter;

public class RxPermissionsFragment extends Fragment {
    private final HashMap<Integer, ObservableEmitter<Permission>> pending =
            new HashMap<Integer, ObservableEmitter<Permission>>();
    private final HashMap<Integer, String[]> requested = new HashMap<Integer, String[]>();
    private int nextRequestCode = 1;

    public RxPermissionsFragment() {
    }

    void request(String[] permissions, ObservableEmitter<Permission> emitter) {
        // Each request gets its own code here, while the library's fragment uses one fixed code
        // and routes the answers by permission name.
        int requestCode = nextRequestCode++;
        pending.put(requestCode, emitter);
        requested.put(requestCode, permissions);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ObservableEmitter<Permission> emitter = pending.remove(requestCode);
        String[] names = requested.remove(requestCode);
        if (emitter == null) {
            return;
        }
        // Results come in the order asked; an interrupted request comes back empty and counts as denied.
        for (int i = 0; i < names.length; i++) {
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            emitter.onNext(new Permission(names[i], granted,
                    !granted && getActivity().shouldShowRequestPermissionRationale(names[i])));
        }
        emitter.onComplete();
    }
}
