/*
 * Reads the private errorCode field of a BleError by reflection, wrapping any reflective failure
 * in an IllegalStateException.
 */
package com.lannomex.bluetooth.blehomelibrary;

import java.lang.reflect.Field;

/** Test helper: BleError keeps only the getter the app reads, so the tests read its code field. */
public final class BleErrors {

    public static int code(BleError error) {
        try {
            Field f = BleError.class.getDeclaredField("errorCode");
            f.setAccessible(true);
            return f.getInt(error);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
