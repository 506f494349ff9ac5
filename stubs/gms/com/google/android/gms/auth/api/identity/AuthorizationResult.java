/*
 * Stand-in for Google sign-in's AuthorizationResult: either a token, or the consent screen still
 * to be shown.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public class AuthorizationResult {
    private final String accessToken;
    private final PendingIntent pendingIntent;

    AuthorizationResult(String accessToken, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.pendingIntent = pendingIntent;
    }

    public boolean hasResolution() { return pendingIntent != null; }

    public PendingIntent getPendingIntent() { return pendingIntent; }

    public String getAccessToken() { return accessToken; }
}
