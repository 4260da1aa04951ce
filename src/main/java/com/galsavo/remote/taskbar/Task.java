package com.galsavo.remote.taskbar;

/**
 * One window of the remote session, as the native side reports it: its window id and title.
 */
public class Task {
    private int id;
    private String name;

    public Task(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
