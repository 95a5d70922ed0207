/*
 * Stand-in for the ksoap2 library (org.ksoap2.serialization.SoapSerializationEnvelope): only what the
 * project calls. Writes a SOAP 1.1 request the way an .asmx service reads it and reads its reply.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** The request: a SoapObject named after the method, with String/Boolean properties. */
    public Object bodyOut;
    /** The reply's body element (the MethodResponse), read by parse. */
    public Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the response element (the MethodResult): a SoapObject, a String, or null. */
    public Object getResponse() {
        SoapObject response = (SoapObject) bodyIn;
        if (response == null || response.getPropertyCount() == 0) {
            return null;
        }
        // Returns only the first child, while ksoap2 returns all children as a Vector when there
        // are several.
        return response.getProperty(0);
    }

    /** Writes the request envelope: the method element in the service namespace, one child per property. */
    public void write(OutputStream out) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(ENV).append("\">");
        sb.append("<soap:Body>");
        // Writes no xsi:type attributes, and the properties inherit the service namespace, which
        // ksoap2 does only with dotNet set.
        sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        PropertyInfo info = new PropertyInfo();
        for (int i = 0; i < request.getPropertyCount(); i++) {
            request.getPropertyInfo(i, info);
            // A null value is written as the text null, while ksoap2 marks it with a null
            // attribute instead.
            sb.append('<').append(info.getName()).append('>')
                    .append(escape(String.valueOf(request.getProperty(i))))
                    .append("</").append(info.getName()).append('>');
        }
        sb.append("</").append(request.getName()).append('>');
        sb.append("</soap:Body></soap:Envelope>");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a reply envelope into bodyIn; a soap:Fault is thrown as SoapFault. */
    public void parse(InputStream in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad SOAP reply: " + e.getMessage(), e);
        }
        Element body = firstChild(doc.getDocumentElement(), "Body");
        if (body == null) {
            throw new IOException("bad SOAP reply: no Body");
        }
        Element content = firstChild(body, null);
        if (content == null) {
            bodyIn = null;
            return;
        }
        if (ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
            // Throws here, while ksoap2 stores the fault in bodyIn and getResponse throws it.
            throw new SoapFault(textOf(firstChild(content, "faultcode")), textOf(firstChild(content, "faultstring")));
        }
        bodyIn = read(content);
    }

    /** An element with child elements becomes a SoapObject; one with only text, that text; an empty one, an empty SoapObject. */
    private static Object read(Element element) {
        boolean hasChildElements = firstChild(element, null) != null;
        if (!hasChildElements) {
            String text = element.getTextContent();
            if (text.trim().length() > 0) {
                // A plain String, where ksoap2 returns a SoapPrimitive.
                return text;
            }
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), SoapObject.ANY_TYPE);
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                object.addProperty(n.getLocalName(), read((Element) n));
            }
        }
        return object;
    }

    /** The first child element with that local name (any name when null). */
    private static Element firstChild(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String textOf(Element element) {
        return element == null ? null : element.getTextContent();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
