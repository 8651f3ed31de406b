package com.lorvemex.core.factories;

import javax.xml.namespace.QName;

/** Stand-in for the framework's entity factory contract: the class of an entity by its QName. */
public interface IEntityFactory {

    Class<?> getEntityClass(QName entityName) throws UnknownEntityException, ClassNotFoundException;
}
