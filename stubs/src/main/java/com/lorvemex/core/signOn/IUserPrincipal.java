package com.lorvemex.core.signOn;

/** Stand-in (host) for the framework's user principal: a user id. */
public interface IUserPrincipal {

    String getUserId();
}
