package ru.welrozo.rkmobwaiter4.messaging;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the pushes and hands each on as the broadcast FCMReceiver handles, with the count of
 * unread messages the push carries.
 */
public class FCMListenerService extends FirebaseMessagingService {
    public static final String ACTION_DATA_RECV = "android.intent.action.ACTION_DATA_RECV";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String unread = message.getData().get("unreadmsgnumber");
        Intent i = new Intent(ACTION_DATA_RECV);
        i.putExtra("unreadmsgnumber", unread == null ? "0" : unread);
        sendBroadcast(i);
    }
}
