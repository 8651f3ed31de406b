/*
 * Sequenced application message that carries an event: an output string, a detail type and an
 * event detail object, bound to XML in the core namespace. JAXB binds the fields directly, in the
 * order eventOutput, eventDetailType, eventDetail. The detail goes through AnyTypeAdapter because
 * its declared type is an interface. The static constants identify the entity by qualified name
 * and register it as a process data type mapped to IApplicationEventMessage.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.xml.AnyTypeAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationEventMessage", namespace = "http://www.lorvemex.com/core", propOrder = { "eventOutput", "eventDetailType", "eventDetail" })
@XmlRootElement(name = ApplicationEventMessage.ENTITY_NAME, namespace = "http://www.lorvemex.com/core")
public class ApplicationEventMessage extends BaseApplicationMessage implements IApplicationEventMessage {

	private static final long serialVersionUID = 1L;
	// Used as both the XML root element name and the value returned as the transaction kind.
	public static final String ENTITY_NAME = "applicationEventMessage";
	public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core", ENTITY_NAME, "core");
	public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.ApplicationEventMessage";
	// Pairs the data type name with the interface name rather than this class name.
	public static final IApplicationProcessDataType ENTITY_DATA_TYPE = new ApplicationProcessDataType(ENTITY_DATA_TYPE_NAME, IApplicationEventMessage.class.getName());
	private String eventOutput;
	private String eventDetailType;
	// JAXB cannot bind an interface-typed field on its own, so this field is routed through
	// AnyTypeAdapter.
	@XmlJavaTypeAdapter(AnyTypeAdapter.class)
	private IApplicationEvent eventDetail;

	/**
	 * @see com.lorvemex.messageService.message.IApplicationEventMessage#getEventOutput()
	 */
	public String getEventOutput() {
		return eventOutput;
	}
	/**
	 * @see com.lorvemex.messageService.message.IApplicationEventMessage#setEventOutput(java.lang.String)
	 */
	public void setEventOutput(String eventOutput) {
		this.eventOutput = eventOutput;
	}
	
	/**
	 * @return the eventDetailType
	 */
	public String getEventDetailType() {
		return eventDetailType;
	}
	/**
	 * @param eventDetailType the eventDetailType to set
	 */
	public void setEventDetailType(String eventDetailType) {
		this.eventDetailType = eventDetailType;
	}
	/**
	 * @see com.lorvemex.messageService.message.IApplicationEventMessage#getEventDetail()
	 */
	public IApplicationEvent getEventDetail() {
		return eventDetail;
	}
	/**
	 * @see com.lorvemex.messageService.message.IApplicationEventMessage#setEventDetail(com.lorvemex.messageService.message.IApplicationEvent)
	 */
	public void setEventDetail(IApplicationEvent eventDetail) {
		this.eventDetail = eventDetail;
	}
	@Override
	public QName getEntityQName() {
		return ENTITY_QNAME;
	}
	public String getTransactionKind() {
		// Returns applicationEventMessage, which differs from the request message's value, so the
		// two kinds can be told apart.
		return ENTITY_NAME;
	}
	
	
	
}
