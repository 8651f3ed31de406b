/*
 * Marker type for request details; it declares no methods.
 */
package com.lorvemex.messageService.message;

public interface IApplicationRequest {

}
