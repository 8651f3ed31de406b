package com.lorvemex.core.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** Stand-in for the framework's AnyTypeAdapter: lets an interface-typed property bind as xs:anyType (identity). */
public class AnyTypeAdapter extends XmlAdapter<Object, Object> {

    public AnyTypeAdapter() {
    }

    @Override
    public Object unmarshal(Object value) {
        return value;
    }

    @Override
    public Object marshal(Object value) {
        return value;
    }
}
