// Stand-in for the MoPub SDK: not the real SDK. Log levels for SdkConfiguration; the stand-in
// writes no log.
package com.mopub.common.logging;

public final class MoPubLog {
    private MoPubLog() {
    }

    /**
     * Only NONE; MoPub also has DEBUG and INFO.
     */
    public enum LogLevel {
        NONE
    }
}
