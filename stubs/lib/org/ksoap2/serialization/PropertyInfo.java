/*
 * Stand-in for the ksoap2 library (org.ksoap2.serialization.PropertyInfo): only what the project calls.
 */
package org.ksoap2.serialization;

/** Name of one property of a SoapObject, filled in by SoapObject.getPropertyInfo. */
public class PropertyInfo {
    String name;

    public PropertyInfo() {
    }

    public String getName() {
        return name;
    }
}
