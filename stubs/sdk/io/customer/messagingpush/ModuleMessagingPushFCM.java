package io.customer.messagingpush;

/**
 * Stand-in for Customer.io's FCM push module: a marker handed to the SDK builder.
 */
public class ModuleMessagingPushFCM {
}
