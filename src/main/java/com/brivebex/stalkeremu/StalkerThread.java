package com.brivebex.stalkeremu;

import com.brivebex.stalkeremu.Config.Constants;

/**
 * The portal in use and the token of its session.
 */
public class StalkerThread {
    static Server server;
    static String auth;

    /**
     * A new server starts without a session, and with no series known.
     */
    public static void setServer(Server s) {
        server = s;
        auth = null;
        Constants.hasTvSeries = false;
    }

    public static Server getActiveServer() {
        return server;
    }

    public static String getMac() {
        return server == null ? "" : server.getMac();
    }

    /**
     * host[:port] of the server's portal URL, without scheme or path.
     */
    public static String getHost() {
        if (server == null || server.getHost() == null)
            return "";
        String h = server.getHost();
        int i = h.indexOf("://");
        if (i >= 0)
            h = h.substring(i + 3);
        i = h.indexOf('/');
        return i >= 0 ? h.substring(0, i) : h;
    }

    public static String getAuth() {
        return auth;
    }

    public static void setAuth(String token) {
        auth = token;
    }
}
