/* Stand-in for Google sign-in's Identity entry point. */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public class Identity {
    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient(context);
    }
}
