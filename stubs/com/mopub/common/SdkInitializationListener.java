// Stand-in for the MoPub SDK: not the real SDK. Told when MoPub.initializeSdk has finished.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
