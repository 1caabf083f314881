/*
 * When Firebase reports a token refresh, the service reads the current instance-ID token. It sends
 * a broadcast with action ACTION_REFRESH_TOKEN carrying the token in the "token" extra, so any
 * receiver registered for that action gets the new value.
 */
package ru.welrozo.rkmobwaiter4.messaging;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDService extends FirebaseInstanceIdService {

    public static final String ACTION_REFRESH_TOKEN = "android.intent.action.ACTION_REFRESH_TOKEN";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        Intent i = new Intent(ACTION_REFRESH_TOKEN);
        i.putExtra("token", token);
        sendBroadcast(i);
    }
}
