/*
 * Stand-in for the TopPush client (com.thinmoo.toppush), a push service that can't be had here.
 * The push client starts the app's service with an intent that carries either the client id
 * (EXTRA_PLATFORM, EXTRA_CLIENT_ID) or a pass-through message (EXTRA_MESSAGE), and the service
 * hands it to the matching callback.
 */
package com.thinmoo.toppush.core;

import android.app.IntentService;
import android.content.Intent;

public abstract class TopPushIntentService extends IntentService {

    public static final String EXTRA_PLATFORM = "platform";
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_MESSAGE = "message";

    public TopPushIntentService() {
        super("TopPushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        TopPushMessage message = (TopPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message != null) {
            onReceivePassThroughMessage(message);
        } else if (intent.hasExtra(EXTRA_CLIENT_ID)) {
            onReceiveCID(intent.getStringExtra(EXTRA_PLATFORM), intent.getStringExtra(EXTRA_CLIENT_ID));
        }
    }

    public abstract void onReceiveCID(String platform, String clientId);

    public abstract void onNotificationMessageClicked(TopPushMessage message);

    public abstract void onReceivePassThroughMessage(TopPushMessage message);
}
