package com.lorvemex.core.entities;

import java.io.Serializable;

import javax.xml.namespace.QName;

/** Stand-in for the framework's entity: a serialisable object named by its entity QName. */
public interface IEntity extends Serializable {

    QName getEntityQName();
}
