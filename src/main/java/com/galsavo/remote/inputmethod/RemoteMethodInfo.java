package com.galsavo.remote.inputmethod;

import java.io.Serializable;

/**
 * An input method of the remote server (id 0 is the local input method). Two entries are the same
 * input method when their ids match, whatever their name or selection.
 */
public class RemoteMethodInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private int isSelected;

    public RemoteMethodInfo(int id, String name, int isSelected) {
        this.id = id;
        this.name = name;
        this.isSelected = isSelected;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemoteMethodInfo)) {
            return false;
        }
        return id == ((RemoteMethodInfo) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
