/*
 * A Robolectric shadow replaces FirebaseInstanceId. Construction does nothing, and getInstance
 * returns a new shadowed instance on every call. getToken reads the one static token, so every
 * instance sees the value the test set last.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The push service's side of the token, which needs Google's servers: the token is the one the
 * push stand-in last handed out (AppHarness.refreshPushToken).
 */
@Implements(value = FirebaseInstanceId.class, isInAndroidSdk = false)
public class ShadowFirebaseInstanceId {
    /**
     * Volatile because the test thread writes it and whichever thread asks for the token reads it;
     * it is null until first set.
     */
    public static volatile String token;

    @Implementation
    protected void __constructor__(FirebaseApp app, Metadata metadata, Executor a, Executor b,
                                   Provider<?> userAgent, Provider<?> heartBeat, FirebaseInstallationsApi installations) {
    }

    @Implementation
    protected static FirebaseInstanceId getInstance() {
        // The all-null arguments are harmless because the shadowed constructor above ignores them.
        return Shadow.newInstance(FirebaseInstanceId.class,
                new Class<?>[]{FirebaseApp.class, Metadata.class, Executor.class, Executor.class, Provider.class, Provider.class, FirebaseInstallationsApi.class},
                new Object[]{null, null, null, null, null, null, null});
    }

    @Implementation
    protected String getToken() {
        return token;
    }
}
