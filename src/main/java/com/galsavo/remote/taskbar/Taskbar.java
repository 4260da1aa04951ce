package com.galsavo.remote.taskbar;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;

/**
 * The windows open in the remote session. The native side reports each window with a new Task
 * object, so entries are matched by window id. The mutators mark the list changed; the caller
 * then calls notifyObservers. Calls come from the native thread and the main thread.
 */
public class Taskbar extends Observable {
    private static Taskbar instance;

    private final LinkedList<Task> tasks = new LinkedList<Task>();

    private Taskbar() {
    }

    public static synchronized Taskbar getTaskbarInstance() {
        if (instance == null) {
            instance = new Taskbar();
        }
        return instance;
    }

    public LinkedList<Task> getTaskbar() {
        return tasks;
    }

    public synchronized int getTaskbarSize() {
        return tasks.size();
    }

    /**
     * Adds the window at the end. A window id already in the list keeps its place and takes the
     * new name.
     */
    public synchronized void createTask(Task task) {
        int index = indexOf(task.getId());
        if (index == -1) {
            tasks.add(task);
        } else {
            tasks.set(index, task);
        }
        setChanged();
    }

    public synchronized void destroyTask(Task task) {
        Iterator<Task> it = tasks.iterator();
        while (it.hasNext()) {
            if (it.next().getId() == task.getId()) {
                it.remove();
            }
        }
        setChanged();
    }

    /** Replaces the entry with the same window id, e.g. when the window title changed. */
    public synchronized void modifyTask(Task task) {
        int index = indexOf(task.getId());
        if (index != -1) {
            tasks.set(index, task);
        }
        setChanged();
    }

    /**
     * Empties the list when the session ends, without telling the observers: the callers are
     * tearing the session down.
     */
    public synchronized void cleanTask() {
        tasks.clear();
        setChanged();
    }

    /**
     * Empties the list while a session may still be shown (the server clears its taskbar, or the
     * user logs out) and tells the observers, since no caller notifies after this one.
     */
    public void cleanTaskex() {
        synchronized (this) {
            tasks.clear();
            setChanged();
        }
        notifyObservers(this);
    }

    private int indexOf(int id) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }
}
