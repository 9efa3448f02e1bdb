// Stand-in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads SDK),
// written from this project's callers. The stand-in never shows an ad, so nothing calls these.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
