/*
 * A plain holder for one server row. The five-argument constructor leaves id at 0 until setId is
 * called. color has no setter, so it can only be set through that constructor.
 */
package com.galsavo.remote.model;

/**
 * A row of the server table: gateway address and the display settings kept for it.
 */
public class ServerInfo {
    private long id;
    private String domain;
    private int port;
    private int color;
    private int width;
    private int height;

    public ServerInfo() {
    }

    public ServerInfo(String domain, int port, int color, int width, int height) {
        this.domain = domain;
        this.port = port;
        this.color = color;
        this.width = width;
        this.height = height;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
