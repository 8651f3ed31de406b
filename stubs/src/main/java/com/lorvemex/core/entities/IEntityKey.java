package com.lorvemex.core.entities;

import javax.xml.namespace.QName;

/** Stand-in for the framework's entity key: names its entity and lists its {property, value} components. */
public interface IEntityKey extends IEntity {

    QName getKeyedEntityQName();

    String[][] getComponents();
}
