package com.lorvemex.core;

/** Stand-in for the framework's schema version: comparable, equal by its numbers. */
public interface IVersion extends Comparable<IVersion> {
}
