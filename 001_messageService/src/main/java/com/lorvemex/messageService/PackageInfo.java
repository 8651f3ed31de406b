package com.lorvemex.messageService;

/**
 * Package information constants for messageService.
 */
public class PackageInfo {

	/**
	 * Namespace and prefix shared with core, so both packages qualify names the same way.
	 */
	public static final String NSURI_MESSAGE_SERVICE = "http://www.lorvemex.com/core";
	public static final String PREFIX_MESSAGE_SERVICE = "core";
}
