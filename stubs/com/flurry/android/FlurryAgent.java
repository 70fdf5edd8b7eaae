/*
 * Stand-in for Flurry's analytics SDK, which no registry serves: it only logs the session start.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
        Log.i("FlurryAgent", "Session started: " + apiKey);
    }
}
