package org.hyperic.hq.hqapi1.types;

/**
 * Stand-in for the HQ API's ResponseStatus: whether the HQ server carried out a call.
 */
public enum ResponseStatus {
    SUCCESS, FAILURE
}
