/*
 * Stand-in for the ksoap2 library (org.ksoap2.SoapFault): only what the project calls.
 */
package org.ksoap2;

import java.io.IOException;

/** A soap:Fault reply; the message is its faultstring. */
public class SoapFault extends IOException {
    /**
     * Lacks ksoap2's faultactor and detail fields.
     */
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
