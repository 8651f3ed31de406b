package com.lorvemex.core.services;

/** Stand-in (host) for the framework's control service of a managed service (only its type is used). */
public class ControlService {
}
