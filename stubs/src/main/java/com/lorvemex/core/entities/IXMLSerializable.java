package com.lorvemex.core.entities;

/** Stand-in for the framework's marker of objects that serialise to XML. */
public interface IXMLSerializable {
}
