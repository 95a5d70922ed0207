/*
 * Stand-in for the ksoap2 library (org.ksoap2.transport.HttpTransportSE): only what the project calls.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** POSTs a SOAP 1.1 envelope over HTTP and reads the reply into the envelope. */
public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** Sends envelope.bodyOut with the given SOAPAction; fills envelope.bodyIn or throws (SoapFault for a fault). */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        envelope.write(request);
        byte[] body = request.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Sends no User-Agent or gzip Accept-Encoding header and decodes no gzip reply, unlike
            // ksoap2.
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            // A null action becomes the quoted text null, while ksoap2 sends an empty quoted
            // action.
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            try {
                envelope.parse(in);   // a fault reply (HTTP 500) throws SoapFault here
            } catch (SoapFault fault) {
                throw fault;
            } catch (IOException e) {
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
                throw e;
            } finally {
                in.close();
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
