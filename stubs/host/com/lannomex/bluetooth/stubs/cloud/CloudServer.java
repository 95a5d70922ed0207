// Stand-in for the project's cloud service: a SOAP 1.1 ServiceRentToken.asmx on 127.0.0.1:9999, state in memory.
package com.lannomex.bluetooth.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Answers POST /ServiceRentToken.asmx: the method is the first element of soap:Body, its child
 * elements are the parameters. The reply is MethodResponse/MethodResult with resultCode, message
 * and data (JSON), in the namespace the request used. An unknown method gets a SOAP Fault (500).
 * Host names of the app's URLs reach it through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 */
public final class CloudServer {

    public static final int PORT = 9999;
    public static final String PATH = "/ServiceRentToken.asmx";
    /** The seeded apartment's lock admin password (ApartPass), which its locks hold. */
    public static final String APART_PASS = CloudData.SEED_APARTPASS;
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private static HttpServer server;
    private static ExecutorService executor;
    private static CloudData data;

    private CloudServer() {
    }

    /** Starts the service, with the state it had when stopped or else the seeded apartment; does nothing when it already runs. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        CloudData d = data != null ? data : new CloudData();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        s.createContext(PATH, new SoapHandler());
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stub");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        data = d;
        server = s;
    }

    /** Stops the service; its state is kept for the next start. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** For tests: back to the seeded state, every token dropped. */
    public static synchronized void reset() {
        if (data != null) data.reset();
    }

    /** For tests: the token counts as expired from now on (the next call carrying it gets -2). */
    public static synchronized void expireToken(String token) {
        if (data != null) data.expireToken(token);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("cloud service on 127.0.0.1:" + PORT + PATH + ", login " + CloudData.SEED_LOGIN
                + " / " + CloudData.SEED_PASS);
        Thread.currentThread().join();
    }

    private static CloudData data() {
        synchronized (CloudServer.class) {
            return data;
        }
    }

    static class SoapHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                // Any method other than POST gets a 405 here, whereas an ASP.NET .asmx service
                // answers a GET with its HTML help page.
                if (!ex.getRequestURI().getPath().equals(PATH)) {
                    send(ex, 404, "text/plain; charset=utf-8", "Not Found");
                    return;
                }
                if (!ex.getRequestMethod().equals("POST")) {
                    send(ex, 405, "text/plain; charset=utf-8", "POST a SOAP 1.1 request");
                    return;
                }
                Element method;
                try (InputStream in = ex.getRequestBody()) {
                    method = methodElement(in);
                } catch (Exception e) {
                    send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Bad SOAP request: " + e.getMessage()));
                    return;
                }
                if (method == null) {
                    send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "No method in soap:Body"));
                    return;
                }
                // The method is named by the body's first element, and the SOAPAction header is
                // never read; an ASP.NET .asmx service by default picks the method by that header.
                String name = method.getLocalName();
                String ns = method.getNamespaceURI() == null ? "" : method.getNamespaceURI();
                Map<String, String> params = new HashMap<>();
                for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == Node.ELEMENT_NODE) params.put(n.getLocalName(), n.getTextContent());
                }
                CloudData d = data();
                CloudData.Reply r = d == null ? null : d.call(name, params);
                if (r == null) {
                    send(ex, 500, "text/xml; charset=utf-8",
                            fault("soap:Client", "Server did not recognize the method: " + name));
                    return;
                }
                send(ex, 200, "text/xml; charset=utf-8", response(name, ns, r));
            } catch (RuntimeException e) {
                send(ex, 500, "text/xml; charset=utf-8", fault("soap:Server", String.valueOf(e)));
            } finally {
                ex.close();
            }
        }
    }

    private static Element methodElement(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler());
        Document doc = b.parse(in);
        Element body = child(doc.getDocumentElement(), "Body");
        return body == null ? null : child(body, null);
    }

    /** The first child element, or the first one with this local name. */
    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String response(String method, String ns, CloudData.Reply r) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + "<" + method + "Response xmlns=\"" + esc(ns).replace("\"", "&quot;") + "\"><" + method + "Result>"
                + "<resultCode>" + r.code + "</resultCode>"
                + "<message>" + esc(r.message) + "</message>"
                + "<data>" + esc(r.data) + "</data>"
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
    }

    private static String fault(String code, String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><soap:Fault>"
                + "<faultcode>" + code + "</faultcode><faultstring>" + esc(text) + "</faultstring><detail />"
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    /** Escapes element text (and, with quotes replaced, the namespace attribute). */
    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
