// Stand-in for Google Mobile Ads (play-services-ads): the error a load reports. The stand-in never fills an ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** AdRequest.ERROR_CODE_NO_FILL of the real SDK. */
    public static final int NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    static LoadAdError noFill() {
        return new LoadAdError(NO_FILL, "No fill (stand-in for Google Mobile Ads)");
    }
}
