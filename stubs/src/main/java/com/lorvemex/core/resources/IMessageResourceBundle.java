package com.lorvemex.core.resources;

/** Stand-in for the framework's marker of message resource bundles. */
public interface IMessageResourceBundle {
}
