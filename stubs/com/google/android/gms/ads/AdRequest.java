/* Stand-in for the Google Mobile Ads service: a request for an ad, which is never answered. */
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
