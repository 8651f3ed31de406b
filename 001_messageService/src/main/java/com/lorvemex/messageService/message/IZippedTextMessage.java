package com.lorvemex.messageService.message;

public interface IZippedTextMessage<K extends IMessageKey> extends ITextMessage<K> {
	
	/**
	 * Used to indicate that the text is uncompressed so 
	 * no unzip or unrot should occur when retrieved 
	 */
	public static final long UNCOMPRESSED = 0L;
	/**
	 * Used to indicate that the text is zipped and 
	 * will need to be unzipped and unrotated when 
	 * retrieved
	 */
	public static final long ZIPPED = 1L;
	
	
}
