/*
 * Accessors for an application message's event output, event detail type and event detail object.
 */
package com.lorvemex.messageService.message;

public interface IApplicationEventMessage extends IBaseApplicationMessage {
	
	public String getEventOutput();
	public void setEventOutput(String eventOutput);
	public String getEventDetailType();
	public void setEventDetailType(String eventDetailType);
	public IApplicationEvent getEventDetail();
	public void setEventDetail(IApplicationEvent eventDetail);
}
