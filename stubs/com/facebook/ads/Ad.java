// Stand-in for Facebook Audience Network: not the real SDK. What every ad offers.
package com.facebook.ads;

public interface Ad {
    /** True once the ad is destroyed; an invalidated ad can no longer be shown. */
    boolean isAdInvalidated();

    /** Stops all callbacks still pending for this ad. */
    void destroy();
}
