/*
 * Holds one device error (type, code and text) as a Serializable value; after construction only
 * the message can be read.
 */
package com.lannomex.bluetooth.blehomelibrary;

import java.io.Serializable;

/**
 * An error reported by the BLE devices: type (e.g. 1000 link, 2000 lock reply, 8000 exception),
 * code (see ErrorConst) and a text. Serializable because it travels as an Intent extra.
 */
public class BleError implements Serializable {

    /**
     * Fixed so that an instance written into an Intent is read back by the same class definition.
     */
    private static final long serialVersionUID = 1L;

    private int errorType;
    private int errorCode;
    private String errorMessage;

    public BleError(int type, int code, String msg) {
        this.errorType = type;
        this.errorCode = code;
        this.errorMessage = msg;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
