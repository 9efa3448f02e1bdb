package installer.xapk.xapkinstaller.ads;

/**
 * Ad unit ids the screens request ads for (placeholders; the stand-in ads SDK loads nothing).
 */
public class AdsUnits {

    public static String banner = "placeholder-banner";
    public static String interstitialAdUnitId = "placeholder-interstitial";
    public static String regtengular = "placeholder-rectangular";
}
