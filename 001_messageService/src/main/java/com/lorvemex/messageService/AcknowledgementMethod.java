/*
 * Lists the two acknowledgement modes a message service session can be opened with.
 */
package com.lorvemex.messageService;

public enum AcknowledgementMethod {
	AUTO_ACKNOWLEDGE,
	CLIENT_ACKNOWLEDGE
}
