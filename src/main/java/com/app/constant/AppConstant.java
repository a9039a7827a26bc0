package com.app.constant;

public class AppConstant
{

    public static final String admobAppID = "ca-app-pub-0000000000000000/";
    public static final String fbInterstitialAds = "YOUR_FB_INTERSTITIAL_PLACEMENT_ID";
    public static final String bannerAds =  "YOUR_BANNER_AD_UNIT_ID";
    public static final String interstitialAds = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final boolean is_debugging = false;

    public static final String BASED_URL = "dressshop.example"; // sent to the web service as the requestor
    public static final String WEB_SERVICES =  System.getProperty("web_services", "https://vouchers.example/get_voucher_notification.php"); // voucher notification endpoint, set by the web_services property
}
