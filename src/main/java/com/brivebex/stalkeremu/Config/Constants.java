package com.brivebex.stalkeremu.Config;

public class Constants {

    // the app's web service (the system property "stalkeremu.service" points it at another base URL)
    public static String serviceUrl = System.getProperty("stalkeremu.service", "http://localhost:8090/");
    /**
     * These URLs are built once, when the class loads. The system property must therefore be set
     * before Constants is first used, and reassigning serviceUrl later does not change them.
     * serviceUrl ends in "/", so the paths carry no leading slash.
     */
    public static String notifyInfoUrl = serviceUrl + "service/notice";
    public static String fetchPublicIpFromFirstSource = serviceUrl + "service/ip";
    public static String fetchPublicIpFromSecondSource = serviceUrl + "service/ip2";
    public static String fetchLogLatUrl = serviceUrl + "service/location/";
    public static String weatherURL = serviceUrl + "service/weather?";
    public static String APPID = "stalkeremu-weather";
    public static String updateURL = serviceUrl + "service/update/version/";
    public static String singleUserUpdateUrl = serviceUrl + "service/update/mac/";
    public static String sendUserInfo = serviceUrl + "service/userinfo";
    public static String contactUsUrl = serviceUrl + "service/contact";
    public static String youtubeApkUrl = serviceUrl + "files/youtube.apk";
    public static String vodStudioApkUrl = serviceUrl + "files/vodstudio.apk";
    public static String appListUrl = serviceUrl + "service/apps";

    // state shared by the screens
    public static int stalkerProtocolStatus = 0;
    public static boolean checkServerAdded = false;
    public static boolean hasTvSeries = false;
    public static String softwareVersion = "";
    public static String connectedServerName = "";
    public static String latitude = "";
    public static String longitude = "";
    public static String weatherObj = "";
    public static String parentPassword = "";
    public static String deviceMessage = "";
    /**
     * This is "1" while the watchdog has a pending message, otherwise "0".
     */
    public static String deviceMessageStatus = "0";
    public static String deviceEventId = "";
    public static String subExpiryDate = "";
    public static String deviceExpiryDate = "";
}
