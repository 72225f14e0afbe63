// Stand-in for the MoPub SDK: not the real SDK. initializeSdk marks the SDK initialized and calls
// the listener on the main Looper.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MoPub {
    private static volatile boolean initialized;

    private MoPub() {
    }

    public static boolean isSdkInitialized() {
        return initialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     SdkInitializationListener listener) {
        // Set at once, whereas MoPub sets it when its asynchronous initialization finishes.
        initialized = true;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
        }
    }
}
