/*
 * Checks a fresh start: the bundled index page is loaded, the Android bridge is registered, and a
 * first init call reaches Drive sync and answers with a status event saying it is not connected.
 */
package com.zalvarex.sejilli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppRun {
    @Test
    public void startsWithThePageAndItsBridgeReachingDriveSync() throws Exception {
        assertEquals("file:///android_asset/index.html", host.webView.getLastLoadedUrl());
        assertNotNull(host.activity.getAssets().open("index.html"));
        assertNotNull(host.webView.getJavascriptInterface("Android"));
        // Time 0 and an empty local store, as on a first start before any consent.
        JSONObject event = last(call("['init', 0, true]"), "onDriveEvent");
        assertEquals("status", event.getString("type"));
        assertFalse(event.getBoolean("connected"));
    }
}
