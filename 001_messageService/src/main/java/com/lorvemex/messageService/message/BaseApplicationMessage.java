/*
 * Abstract base that joins the sequenced transaction type to the application message contract.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.transaction.SequencedTransaction;

public abstract class BaseApplicationMessage extends SequencedTransaction implements IBaseApplicationMessage {

	private static final long serialVersionUID = 1L;
	
}
