/*
 * Receives Firebase Cloud Messaging traffic and turns data messages into local notifications. Each
 * message and each new token is first offered to the Customer.io push handler. Then, if the data
 * map is not empty, its title, text and msg_id entries are read, the whole map is serialized to
 * JSON, and sendNotification builds a notification whose tap opens OFCActivity carrying that JSON.
 * CreateChanel supplies the channel before the notification is built.
 */
package com.callavia.callavia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.customer.messagingpush.CustomerIOFirebaseMessagingService;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(Constants.LOG_TAG, "From: " + remoteMessage.getFrom());
        Log.d(Constants.LOG_TAG, "Message data payload: " + remoteMessage.getData());


        //Push notification routing to Customer.io
        if (CustomerIOFirebaseMessagingService.Companion.onMessageReceived(remoteMessage)) {
            // The handler's result is only logged and processing continues, so a message
            // Customer.io handled can still raise a notification below.
            Log.d(Constants.LOG_TAG, "Push notification has been handled");
        }


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(Constants.LOG_TAG, "Message data payload: " + remoteMessage.getData());

            // Without a title key the app name is used, so, with a non-empty app name, the check
            // below fails only for an explicit empty title with empty or missing text.
            String title = this.getString(R.string.app_name);
            if (remoteMessage.getData().containsKey("title"))
            {
                title = remoteMessage.getData().get("title");
            }
            String msg = "";
            if (remoteMessage.getData().containsKey("text"))
            {
                msg = remoteMessage.getData().get("text");
            }
            String msg_id = "";
            if (remoteMessage.getData().containsKey("msg_id"))
            {
                msg_id = remoteMessage.getData().get("msg_id");
            }

            if (!title.isEmpty() || !msg.isEmpty()) {
                sendNotification(title, msg, msg_id, new JSONObject(remoteMessage.getData()).toString());
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i(Constants.LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(Constants.LOG_TAG, "New FCM Token: " + token);
        // Pass the new FCM token to Customer.io SDK to handle
        CustomerIOFirebaseMessagingService.Companion.onNewToken(token);
    }

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    /**
     * Creates the channel with id and name "message" and points the builder at it; creating a
     * channel whose id already exists makes no duplicate, so this runs for every notification.
     */
    void CreateChanel(NotificationManager notificationManager, NotificationCompat.Builder builder)
    {
        CharSequence name = "message";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        final String TC_NOTIFICATION_CHANNEL_ID = name.toString();
        NotificationChannel mChannel = new NotificationChannel(TC_NOTIFICATION_CHANNEL_ID, name, importance);
        builder.setChannelId(TC_NOTIFICATION_CHANNEL_ID);
        notificationManager.createNotificationChannel(mChannel);

    }

    private void sendNotification(String title, String msg, String msg_id, String link) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The serialized payload travels as an extra so the opened activity can read it under
        // EXTRA_LINK_PROPERTY.
        Intent intent = new Intent(this, OFCActivity.class);
        intent.putExtra(Constants.EXTRA_LINK_PROPERTY,link);
        Log.i(Constants.LOG_TAG, "sendNotification: " + msg_id + " link " +link);

        long time = System.currentTimeMillis();
        // Milliseconds are reduced modulo Integer.MAX_VALUE to fit an int, e.g. 5000000000 becomes
        // 705032706; distinct request codes stop FLAG_UPDATE_CURRENT from overwriting the extras
        // of an earlier pending notification's intent.
        int requestID = (int) (time % Integer.MAX_VALUE);
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // The channel must be attached before build(), since the built notification keeps the
        // builder's channel id.
        CreateChanel(mNotificationManager, mBuilder);
        // The id is msg_id's hash, so a later message with the same msg_id replaces the shown one,
        // and all messages without msg_id share one slot.
        mNotificationManager.notify(msg_id.hashCode(), mBuilder.build());
    }
}
