package io.customer.messagingpush;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Stand-in for Customer.io's push routing: no Customer.io delivery is handled here, so every
 * message is left to the app; the last FCM token handed over is kept in memory.
 */
public class CustomerIOFirebaseMessagingService {
    public static final Companion Companion = new Companion();

    public static class Companion {
        public String token;

        public boolean onMessageReceived(RemoteMessage message) {
            return false;
        }

        public void onNewToken(String token) {
            this.token = token;
        }
    }
}
