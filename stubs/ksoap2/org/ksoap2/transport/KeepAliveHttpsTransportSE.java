/*
 * Stand-in for ksoap2-android, which no registry here serves: a small working replacement with
 * the members the app calls. An HttpTransportSE for https://host:port/file with its own timeout.
 */
package org.ksoap2.transport;

public class KeepAliveHttpsTransportSE extends HttpTransportSE {

    public KeepAliveHttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + file);
        this.timeout = timeout;
    }
}
