/*
 * Registers the message service's entity types with an entity-details factory. Each registration
 * binds an element name in one shared namespace to the class that implements it and to a common
 * resource bundle base name. Both values come from the two getters below, so every registration
 * made here uses the same namespace and bundle name.
 */
package com.lorvemex.messageService.factories;

import com.lorvemex.core.factories.BaseEntityFactory;
import com.lorvemex.core.factories.IEntityDetailsEntityFactory;
import com.lorvemex.core.factories.IEntityDetailsRegistrar;
import com.lorvemex.core.factories.IEntityFactory;
import com.lorvemex.core.factories.UnknownEntityException;
import com.lorvemex.messageService.activeSubscription.ActiveSubscription;
import com.lorvemex.messageService.activeSubscription.ActiveSubscriptionKey;
import com.lorvemex.messageService.message.DataMessage;
import com.lorvemex.messageService.message.Receipt;
import com.lorvemex.messageService.message.TextMessage;
import com.lorvemex.messageService.message.ZippedTextMessage;
import com.lorvemex.messageService.queueConnector.QueueConnectorServiceDefinition;
import com.lorvemex.messageService.reference.ReferenceData;
import com.lorvemex.messageService.service.MultiThreadedQueueConsumerServiceDefinition;
import com.lorvemex.messageService.service.QueueConsumerServiceDefinition;
import com.lorvemex.messageService.resources.EntityNameMessages;

import javax.xml.namespace.QName;

public class EntityFactory extends BaseEntityFactory implements IEntityFactory, IEntityDetailsRegistrar {

	/**
	 * Called with the registry to fill. Each call passes the element name, the namespace, the
	 * implementing class name, a fourth name that repeats the element name in all but the last
	 * call, and the messages base name. A new entity type needs one more call in this shape.
	 */
	public void registerEntities(IEntityDetailsEntityFactory entityDetailsFactory) {
		entityDetailsFactory.registerEntity("queueConnectorServiceDefinition", getDefaultNamespace(), QueueConnectorServiceDefinition.class
				.getName(), "queueConnectorServiceDefinition", getMessagesBaseName());
		entityDetailsFactory.registerEntity("queueConsumerServiceDefinition", getDefaultNamespace(), QueueConsumerServiceDefinition.class
				.getName(), "queueConsumerServiceDefinition", getMessagesBaseName());
		entityDetailsFactory.registerEntity("multiThreadedQueueConsumerServiceDefinition", getDefaultNamespace(),
				MultiThreadedQueueConsumerServiceDefinition.class.getName(), "multiThreadedQueueConsumerServiceDefinition",
				getMessagesBaseName());
		entityDetailsFactory.registerEntity("activeSubscription", getDefaultNamespace(), ActiveSubscription.class.getName(),
				"activeSubscription", getMessagesBaseName());
		entityDetailsFactory.registerEntity("textMessage", getDefaultNamespace(), TextMessage.class.getName(), "textMessage",
				getMessagesBaseName());
		entityDetailsFactory.registerEntity("dataMessage", getDefaultNamespace(), DataMessage.class.getName(), "dataMessage",
				getMessagesBaseName());
		entityDetailsFactory.registerEntity("receipt", getDefaultNamespace(), Receipt.class.getName(), "receipt",
				getMessagesBaseName());
		entityDetailsFactory.registerEntity("zippedText", getDefaultNamespace(), ZippedTextMessage.class
				.getName(), "zippedText", getMessagesBaseName());
		entityDetailsFactory.registerEntity("referenceData", getDefaultNamespace(), ReferenceData.class.getName(), "referenceData",
				getMessagesBaseName());
		// The key type is the only registration with null as the fourth argument.
		entityDetailsFactory.registerEntity("activeSubscriptionKey", getDefaultNamespace(), ActiveSubscriptionKey.class.getName(), null,
				getMessagesBaseName());
	}

	/**
	 * Every registration in registerEntities uses this value, so changing it moves all these
	 * entities into a different namespace at once.
	 */
	public String getDefaultNamespace() {
		return "http://www.lorvemex.com/core";
	}

	public String getMessagesBaseName() {
		return EntityNameMessages.BASE_NAME;
	}

	public Class<?> getEntityClass(QName entityName) throws UnknownEntityException, ClassNotFoundException {
		return null;
	}
}
