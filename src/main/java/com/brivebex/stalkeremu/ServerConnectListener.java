package com.brivebex.stalkeremu;

/**
 * SettingsActivity calls this on HomeActivity with the portal that was just made active.
 */
public interface ServerConnectListener {
    void onConnecting(Server server);
}
