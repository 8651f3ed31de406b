package com.lorvemex.messageService.HTTP;

/**
 * Represents the type of response received to a request.
 */
public enum ResponseCode
{
    /**
     * Names are sent as text, so renaming a constant breaks peers that still use the old name.
     */
    NONE, SUCCESS, FAIL, DATA, NO_DATA
}
