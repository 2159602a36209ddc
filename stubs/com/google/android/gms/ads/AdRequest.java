/*
 * Stand-in for the Google Mobile Ads SDK, which the registry does not serve: only the members the
 * app calls. No network: loads complete on the main thread.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
