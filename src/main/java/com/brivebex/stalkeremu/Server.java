package com.brivebex.stalkeremu;

import com.brivebex.stalkeremu.Database.ServerDatabase;

/**
 * A portal the user added: its URL (host), the MAC it is used with and an optional login.
 */
public class Server {
    int id;
    String servername;
    public String host;
    String mac;
    String username;
    String password;
    boolean active;

    public Server(int id, String servername, String host, String mac, String username, String password, boolean active) {
        this.id = id;
        // A null name is stored as "", so getServername never returns null. The other fields keep
        // null.
        this.servername = servername == null ? "" : servername;
        this.host = host;
        this.mac = mac;
        this.username = username;
        this.password = password;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public String getServername() {
        return servername;
    }

    public String getHost() {
        return host;
    }

    public String getMac() {
        return mac;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCredetialUsed() {
        // A login counts as set only when the username is non-empty. The password is not checked.
        return username != null && !username.isEmpty();
    }

    /**
     * Each call reads the whole table again.
     */
    public static int count() {
        return ServerDatabase.getInstance().getServers().size();
    }

    public static Server getServer(int position) {
        // position indexes the id-ordered list. Outside 0..count()-1 the get throws
        // IndexOutOfBoundsException.
        return ServerDatabase.getInstance().getServers().get(position);
    }
}
