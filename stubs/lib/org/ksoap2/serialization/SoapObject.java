/*
 * Stand-in for the ksoap2 library (org.ksoap2.serialization.SoapObject): only what the project calls.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * An XML element with child elements: its properties are the children in document order, each a
 * SoapObject (an element with children, or an empty one) or a String (an element holding only text).
 * A request is a SoapObject named after the method, in the service's namespace.
 */
public class SoapObject {
    /** Name an element read from a reply carries: the reply holds no type information. */
    static final String ANY_TYPE = "anyType";

    private final String namespace;
    private final String name;
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return names.size();
    }

    public void getPropertyInfo(int index, PropertyInfo info) {
        info.name = names.get(index);
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The first property of that name. */
    public Object getProperty(String name) {
        int index = names.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.get(index);
    }

    /** name{prop=value; prop=value; }, so an empty element read from a reply is "anyType{}". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < names.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
