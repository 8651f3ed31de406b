/*
 * Two states of a receipt: still outstanding, or receipted.
 */
package com.lorvemex.messageService;

public enum ReceiptStatus {
	OUTSTANDING,
	RECEIPTED
}
