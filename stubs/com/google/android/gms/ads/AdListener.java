/* Stand-in for the Mobile Ads SDK's banner listener (see AdView): the two calls a banner gets. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
