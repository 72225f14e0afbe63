// Stand-in for Facebook Audience Network: not the real SDK. initialize marks the SDK initialized and
// reports an InitResult with a success message to the listener on the main Looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AudienceNetworkAds {
    private static volatile boolean initialized;

    private AudienceNetworkAds() {
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static final class InitSettingsBuilder {
        private InitListener listener;

        private InitSettingsBuilder() {
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Initialization always succeeds at once here; the real SDK starts asynchronously, and its
         * InitResult also reports whether it succeeded.
         */
        public void initialize() {
            initialized = true;
            final InitListener l = listener;
            if (l == null) return;
            new Handler(Looper.getMainLooper()).post(() -> l.onInitialized(new InitResult() {
                @Override
                public String getMessage() {
                    return "Initialized (Audience Network stand-in)";
                }
            }));
        }
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        String getMessage();
    }
}
