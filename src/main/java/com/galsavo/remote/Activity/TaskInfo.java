/*
 * Mutable record of one task, created by each TaskThread and passed to the listener's finishTask.
 * Before running, the thread fills in the type, code and app list class; when done, it adds its
 * id, the result state and the bare step code.
 */
package com.galsavo.remote.Activity;

public class TaskInfo {
    /**
     * Holds the full request type until TaskThread masks it to the low 16 bits just before
     * finishTask.
     */
    private int requestType;
    private long mThreadId;
    /**
     * Result code of the step; LoginTask's handler treats 0 as success for every step.
     */
    private int mState;
    private int mPort;
    private String mCode;
    private String mServer;
    private Class<?> appList;

    public void setAppList(Class<?> appList) {
        this.appList = appList;
    }

    public Class<?> getAppList() {
        return appList;
    }

    private void init() {
    }

    public int getRequestType() {
        return requestType;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public int getState() {
        return mState;
    }

    public int getPort() {
        return mPort;
    }

    public String getServer() {
        return mServer;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setThreadId(long threadId) {
        mThreadId = threadId;
    }

    public void setState(int state) {
        mState = state;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public void setServer(String server) {
        mServer = server;
    }
}
