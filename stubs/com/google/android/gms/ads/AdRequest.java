// Stand-in for the ad service's request (com.google.android.gms.ads): the ad service can't be had here.
package com.google.android.gms.ads;

public class AdRequest {
    /** The ad service's "no fill" error code, which every load of this stand-in reports. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
