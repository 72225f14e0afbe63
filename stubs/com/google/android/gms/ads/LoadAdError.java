// Stand-in for Google Mobile Ads: not the real SDK. Why a load failed: a code from AdRequest's
// ERROR_CODE_* constants and a message.
package com.google.android.gms.ads;

/**
 * Code and message have no getters here, unlike the SDK's getCode and getMessage.
 */
public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getDomain() {
        return "com.google.android.gms.ads";
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + ", domain=" + getDomain() + "}";
    }
}
