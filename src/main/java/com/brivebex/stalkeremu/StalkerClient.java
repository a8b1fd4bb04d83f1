package com.brivebex.stalkeremu;

import android.content.Context;

/**
 * Connects to the active portal in the background: handshake, profile and, when the portal asks
 * for a login and the server has one, the login and the profile again.
 */
public class StalkerClient extends Thread {
    Context context;
    StalkerThreadListener listener;

    public StalkerClient(Context context, StalkerThreadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            login(context);
        } finally {
            listener.setConnecting(false);
        }
    }

    /**
     * Handshake, profile and, when the portal asks for a login and the server has one, the login
     * and the profile again; returns the profile status (0 active).
     */
    static int login(Context context) {
        String mac = StalkerThread.getMac();
        String host = StalkerThread.getHost();
        String auth = StalkerProtocol.getBearer(mac, host);
        // An empty token is stored as null. Requests made with "" or null send no Authorization
        // header.
        StalkerThread.setAuth(auth.isEmpty() ? null : auth);
        int status = StalkerProtocol.getProfiles(mac, host, auth, context);
        Server server = StalkerThread.getActiveServer();
        // Status 2 means a login is needed. The login is tried only with a stored username, and
        // the profile is read again only if do_auth succeeded.
        if (status == 2 && server != null && server.isCredetialUsed()
                && StalkerProtocol.doAuth(mac, host, auth, server.getUsername(), server.getPassword()))
            status = StalkerProtocol.getProfiles(mac, host, auth, context);
        return status;
    }
}
