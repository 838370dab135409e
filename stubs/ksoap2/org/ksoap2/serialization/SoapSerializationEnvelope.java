/*
 * Stand-in for ksoap2-android, which no registry here serves: a small working replacement with
 * the members the app calls. Writes the request as a SOAP 1.1 envelope and reads the answer's
 * return value from the reply; a SOAP Fault in the reply is thrown as an IOException.
 */
package org.ksoap2.serialization;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SoapSerializationEnvelope {
    public static final int VER10 = 100;
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** When true the properties are written in the operation's namespace. */
    public boolean dotNet;
    private SoapObject request;
    private Object response;

    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        request = (SoapObject) soapObject;
    }

    public Object getResponse() {
        return response;
    }

    /** The request as the text of a SOAP envelope; HttpTransportSE sends it. */
    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body><n0:")
                .append(request.name).append(" xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        String prefix = dotNet ? "n0:" : "";
        for (Map.Entry<String, Object> property : request.properties.entrySet()) {
            xml.append('<').append(prefix).append(property.getKey()).append('>')
                    .append(escape(String.valueOf(property.getValue())))
                    .append("</").append(prefix).append(property.getKey()).append('>');
        }
        return xml.append("</n0:").append(request.name).append("></v:Body></v:Envelope>").toString();
    }

    /** Reads the reply: the first element inside the body's answer is the return value. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        response = null;
        int bodyDepth = -1;
        boolean fault = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (bodyDepth < 0 && ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
                bodyDepth = parser.getDepth();
            } else if (bodyDepth > 0 && parser.getDepth() == bodyDepth + 1) {
                fault = "Fault".equals(parser.getName());
            } else if (fault && "faultstring".equals(parser.getName())) {
                throw new IOException(parser.nextText());
            } else if (bodyDepth > 0 && parser.getDepth() == bodyDepth + 2) {
                response = new SoapPrimitive(parser.nextText());
                return;
            }
        }
        if (bodyDepth < 0) {
            throw new XmlPullParserException("No SOAP Body in the reply");
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
