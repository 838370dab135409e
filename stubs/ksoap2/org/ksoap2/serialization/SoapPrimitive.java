/*
 * Stand-in for ksoap2-android, which no registry here serves: a small working replacement with
 * the members the app calls. A simple value of a SOAP answer, such as its return element.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
