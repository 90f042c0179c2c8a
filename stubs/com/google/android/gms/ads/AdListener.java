/* Stand-in for the Google Mobile Ads service: the callbacks of an ad, which never fire here. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
