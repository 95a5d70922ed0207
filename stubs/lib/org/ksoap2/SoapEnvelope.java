/*
 * Stand-in for the ksoap2 library (org.ksoap2.SoapEnvelope): only what the project calls.
 */
package org.ksoap2;

/** SOAP version and envelope namespace. Only SOAP 1.1 is written and read. */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
