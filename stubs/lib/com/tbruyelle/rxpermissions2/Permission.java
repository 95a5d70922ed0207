/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2.Permission): only what the
 * project calls.
 */
package com.tbruyelle.rxpermissions2;

/** The outcome for one runtime permission. */
public class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
