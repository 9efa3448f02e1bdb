// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK), written from this
// project's callers.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
