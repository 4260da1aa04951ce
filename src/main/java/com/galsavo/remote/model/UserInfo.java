/*
 * A plain holder for one account, and the object passed through Intents. Its Serializable form
 * includes the password.
 */
package com.galsavo.remote.model;

import java.io.Serializable;

/**
 * A saved account: a row of the user table joined with its server. It travels between the
 * account screens as the "userInfo" extra.
 */
public class UserInfo implements Serializable {
    /**
     * Fixed so that a serialized account still reads back after fields change. Changing it makes
     * deserialization fail.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String username;
    private String password;
    private String server;
    private int port;
    /**
     * The id of the server row this account belongs to. server and port repeat that row's values.
     */
    private long serverid;
    private boolean rememberPasswd;
    private boolean autoLogin;

    public UserInfo() {
    }

    /**
     * server, port, serverid and id are left null or 0. The caller has to set them before the
     * account can show or match a server.
     */
    public UserInfo(String username, String password, boolean autoLogin, boolean rememberPasswd) {
        this.username = username;
        this.password = password;
        this.autoLogin = autoLogin;
        this.rememberPasswd = rememberPasswd;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getServerid() {
        return serverid;
    }

    public void setServerid(long serverid) {
        this.serverid = serverid;
    }

    public boolean getRememberPasswd() {
        return rememberPasswd;
    }

    public void setRememberPasswd(boolean rememberPasswd) {
        this.rememberPasswd = rememberPasswd;
    }

    public boolean getAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
}
