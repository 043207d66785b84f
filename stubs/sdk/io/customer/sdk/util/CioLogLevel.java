package io.customer.sdk.util;

/**
 * Stand-in for the Customer.io SDK's log levels.
 */
public enum CioLogLevel {
    NONE, ERROR, INFO, DEBUG
}
