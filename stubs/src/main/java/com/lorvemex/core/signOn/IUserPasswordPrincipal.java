package com.lorvemex.core.signOn;

/** Stand-in (host) for the framework's user principal with a password. */
public interface IUserPasswordPrincipal extends IUserPrincipal {

    String getPassword();
}
