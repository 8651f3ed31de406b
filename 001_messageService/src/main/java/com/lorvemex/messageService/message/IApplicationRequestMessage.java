/*
 * Accessors for an application message's request type and request detail. Each setter may reject
 * its value with a PropertyValidationException.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.PropertyValidationException;

public interface IApplicationRequestMessage extends IBaseApplicationMessage {
	
	public String getRequestType();
	public void setRequestType(String requestType)  throws PropertyValidationException;
	public IApplicationRequest getRequestDetail();
	public void setRequestDetail(IApplicationRequest requestDetail)  throws PropertyValidationException;
}
