/*
 * Process-wide startup that initializes Firebase and then the Customer.io SDK before any activity
 * or service runs. Firebase goes first because the FCM push module added to the Customer.io
 * builder works through Firebase messaging. The builder also turns on automatic screen-view
 * tracking and debug logging, and build() creates the shared instance that the messaging service's
 * Customer.io calls rely on.
 */
package com.callavia.callavia;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import io.customer.messagingpush.ModuleMessagingPushFCM;
import io.customer.sdk.CustomerIO;
import io.customer.sdk.util.CioLogLevel;

public class OFCApplication extends Application {

    private String  CUSTOMERIO_SITE_ID = "YOUR_CUSTOMERIO_SITE_ID";
    private String  CUSTOMERIO_API_KEY = "YOUR_CUSTOMERIO_API_KEY";

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize Firebase SDK
        FirebaseApp.initializeApp(this);

        // Initialize the SDK
        CustomerIO.Builder cioBuilder = new CustomerIO.Builder(
                CUSTOMERIO_SITE_ID,
                CUSTOMERIO_API_KEY,
                this // application context
        );

        // Enable automatic screen tracking
        cioBuilder.autoTrackScreenViews(Boolean.TRUE);


        // Add Firebase module
        cioBuilder.addCustomerIOModule(new ModuleMessagingPushFCM());

        //Set Log Level
        cioBuilder.setLogLevel(CioLogLevel.DEBUG);

        //Initialize the Options
        cioBuilder.build();

        Log.d(Constants.LOG_TAG, "CustomerIO: init");

    }
}
