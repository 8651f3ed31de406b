package com.lorvemex.core.message;

/** Stand-in for the framework's sequenced message marker. */
public interface ISequencedMessage {
}
