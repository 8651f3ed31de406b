/*
 * Marker type for event details; it declares no methods.
 */
package com.lorvemex.messageService.message;

public interface IApplicationEvent {

}
