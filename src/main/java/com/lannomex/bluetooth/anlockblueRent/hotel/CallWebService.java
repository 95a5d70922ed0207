/*
 * Wraps one ksoap2 request and reply so callers pass only the endpoint, namespace, method name and
 * a parameter map; both public methods share Call and differ only in the cast of the result.
 */
package com.lannomex.bluetooth.anlockblueRent.hotel;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls one method of the SOAP 1.1 cloud service (ServiceRentToken.asmx). Run it off the UI thread.
 * The parameters are sent as text (String as is, Boolean as true/false); SOAPAction is nameSpace+methodName.
 */
public class CallWebService {

    /** The method's result element: its children (resultCode, message, data, records) as properties; null when empty. */
    public static SoapObject CallWebService(String url, String nameSpace, String methodName,
                                            HashMap<String, Object> params) throws Exception {
        // The cast throws ClassCastException when the service returns a primitive;
        // CallWebServiceObject takes that case.
        return (SoapObject) Call(url, nameSpace, methodName, params);
    }

    /** The method's result as it came: a primitive (its text) or a SoapObject. */
    public static Object CallWebServiceObject(String url, String nameSpace, String methodName,
                                              HashMap<String, Object> params) throws Exception {
        return Call(url, nameSpace, methodName, params);
    }

    private static Object Call(String url, String nameSpace, String methodName,
                               HashMap<String, Object> params) throws Exception {
        SoapObject request = new SoapObject(nameSpace, methodName);
        // A null map sends the method with no parameters; HashMap order is unspecified, so the
        // properties go out in no fixed order.
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                request.addProperty(entry.getKey(), entry.getValue());
            }
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        HttpTransportSE transport = new HttpTransportSE(url);
        // The action is plain concatenation, so nameSpace must end with its separator: ns/ with
        // GetList gives ns/GetList. Network and SOAP faults come back to the caller as exceptions.
        transport.call(nameSpace + methodName, envelope);
        return envelope.getResponse();
    }
}
