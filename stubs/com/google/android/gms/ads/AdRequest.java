// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK), written from this
// project's callers.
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
