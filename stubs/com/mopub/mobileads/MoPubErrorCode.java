// Stand-in for the MoPub SDK: not the real SDK. Why an ad failed. The int codes are the
// stand-in's own numbering.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * The only code; MoPub's enum has many more.
     */
    MISSING_AD_UNIT_ID(2, "The ad unit ID is missing or empty.");

    private final int intCode;
    private final String message;

    MoPubErrorCode(int intCode, String message) {
        this.intCode = intCode;
        this.message = message;
    }

    public int getIntCode() {
        return intCode;
    }

    @Override
    public String toString() {
        return message;
    }
}
