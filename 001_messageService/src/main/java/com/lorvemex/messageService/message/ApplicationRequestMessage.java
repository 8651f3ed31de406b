/*
 * Sequenced application message that carries a request type string and a request detail object.
 * JAXB binds them by field, in that order, within the core namespace. Its constants mirror those
 * of the event message: an entity qualified name, and a process data type mapped to
 * IApplicationRequestMessage.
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
@XmlType(name = "ApplicationRequestMessage", namespace = "http://www.lorvemex.com/core", propOrder = { "requestType", "requestDetail" })
@XmlRootElement(name = ApplicationRequestMessage.ENTITY_NAME, namespace = "http://www.lorvemex.com/core")
public class ApplicationRequestMessage extends BaseApplicationMessage implements IApplicationRequestMessage {

	private static final long serialVersionUID = 1L;
	// Serves as both the XML root element name and the transaction kind.
	public static final String ENTITY_NAME = "applicationRequestMessage";
	public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core", ENTITY_NAME, "core");
	public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.ApplicationRequestMessage";
	// Maps the data type name to the interface name rather than this class name.
	public static final IApplicationProcessDataType ENTITY_DATA_TYPE = new ApplicationProcessDataType(ENTITY_DATA_TYPE_NAME, IApplicationRequestMessage.class.getName());
	private String requestType;
	// The declared type is an interface, so JAXB binds this field through AnyTypeAdapter.
	@XmlJavaTypeAdapter(AnyTypeAdapter.class)
	private IApplicationRequest requestDetail;
	
	/**
	 * @return the requestType
	 */
	public String getRequestType() {
		return requestType;
	}
	/**
	 * @param requestType the requestType to set
	 */
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	/**
	 * @return the requestDetail
	 */
	public IApplicationRequest getRequestDetail() {
		return requestDetail;
	}
	/**
	 * @param requestDetail the requestDetail to set
	 */
	public void setRequestDetail(IApplicationRequest requestDetail) {
		this.requestDetail = requestDetail;
	}
	@Override
	public QName getEntityQName() {
		return ENTITY_QNAME;
	}
	public String getTransactionKind() {
		// Returns applicationRequestMessage, matching the root element name and differing from the
		// event message's kind.
		return ENTITY_NAME;
	}
	
	
	
}
