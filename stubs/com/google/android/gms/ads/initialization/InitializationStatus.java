// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads
// SDK), written from this project's callers, which only receive it.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
