package com.welviza.sdk;

/**
 * The common type of the callbacks that receive a result from the server.
 */
public interface EventCallback {
}
