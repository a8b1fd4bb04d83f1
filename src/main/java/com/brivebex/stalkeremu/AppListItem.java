package com.brivebex.stalkeremu;

/**
 * One entry of the downloadable app catalogue.
 */
public class AppListItem {
    /**
     * A plain bean filled through its setters. Every field stays null until it is set, and nothing
     * here checks the URLs.
     */
    private String appName;
    private String appUrl;
    private String logoUrl;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
