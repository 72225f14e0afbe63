// Stand-in for Google Mobile Ads: not the real SDK. Native ad options with default values; they
// have no effect on the placeholder ad.
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    /**
     * Has none of the SDK builder's option setters.
     */
    public static final class Builder {
        public Builder() {
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
