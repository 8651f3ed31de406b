package com.lorvemex.core.net;

/** Stand-in (host) for the framework's multicast notification: a topic and a text. */
public interface IMulticastMessage {

    String getTopic();

    String getText();
}
