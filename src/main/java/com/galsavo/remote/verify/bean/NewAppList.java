/*
 * Holds one application entry as five strings, each paired with an int length field placed just
 * before it, with plain getters and setters and a toString that prints all ten values. It
 * implements ReceiveDataUtils.SerializeFieldName, and getFieldNames supplies the field names as
 * strings in declaration order, so code working through that interface sees the fields by name in
 * a fixed sequence.
 */
package com.galsavo.remote.verify.bean;

import com.galsavo.remote.utils.ReceiveDataUtils;
import com.galsavo.remote.utils.SendDataUtils;

public class NewAppList implements ReceiveDataUtils.SerializeFieldName {
    /**
     * Nothing in this class derives a length from its string: setting a string leaves the matching
     * Len field unchanged, so callers keep each pair consistent themselves.
     */
    private int AppGroupNameLen;
    private String AppGroupName;
    private int AppNameLen;
    private String AppName;
    private int AppPathLen;
    private String AppPath;
    private int AppIconPathLen;
    private String AppIconPath;
    private int AppParamLen;
    private String AppParam;

    public NewAppList() {
    }

    /**
     * Parameters follow the same length-then-string order as the fields and getFieldNames; each
     * value is stored as given, with no check that a length matches its string.
     */
    public NewAppList(int appGroupNameLen, String appGroupName, int appNameLen,
                      String appName, int appPathLen, String appPath,
                      int appIconPathLen, String appIconPath, int appParamLen,
                      String appParam) {
        super();
        AppGroupNameLen = appGroupNameLen;
        AppGroupName = appGroupName;
        AppNameLen = appNameLen;
        AppName = appName;
        AppPathLen = appPathLen;
        AppPath = appPath;
        AppIconPathLen = appIconPathLen;
        AppIconPath = appIconPath;
        AppParamLen = appParamLen;
        AppParam = appParam;
    }

    public String getAppGroupName() {
        return AppGroupName;
    }

    public void setAppGroupName(String appGroupName) {
        AppGroupName = appGroupName;
    }

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String appName) {
        AppName = appName;
    }

    public String getAppPath() {
        return AppPath;
    }

    public void setAppPath(String appPath) {
        AppPath = appPath;
    }

    public String getAppIconPath() {
        return AppIconPath;
    }

    public void setAppIconPath(String appIconPath) {
        AppIconPath = appIconPath;
    }

    public int getAppGroupNameLen() {
        return AppGroupNameLen;
    }

    public void setAppGroupNameLen(int appGroupNameLen) {
        AppGroupNameLen = appGroupNameLen;
    }

    public int getAppNameLen() {
        return AppNameLen;
    }

    public void setAppNameLen(int appNameLen) {
        AppNameLen = appNameLen;
    }

    public int getAppPathLen() {
        return AppPathLen;
    }

    public void setAppPathLen(int appPathLen) {
        AppPathLen = appPathLen;
    }

    public int getAppIconPathLen() {
        return AppIconPathLen;
    }

    public void setAppIconPathLen(int appIconPathLen) {
        AppIconPathLen = appIconPathLen;
    }

    public int getAppParamLen() {
        return AppParamLen;
    }

    public void setAppParamLen(int appParamLen) {
        AppParamLen = appParamLen;
    }

    public String getAppParam() {
        return AppParam;
    }

    public void setAppParam(String appParam) {
        AppParam = appParam;
    }

    /**
     * Lists all ten fields in declaration order; a null string prints as null.
     */
    @Override
    public String toString() {
        return "NewAppList [AppGroupNameLen=" + AppGroupNameLen
                + ", AppGroupName=" + AppGroupName + ", AppNameLen="
                + AppNameLen + ", AppName=" + AppName + ", AppPathLen="
                + AppPathLen + ", AppPath=" + AppPath + ", AppIconPathLen="
                + AppIconPathLen + ", AppIconPath=" + AppIconPath
                + ", AppParamLen=" + AppParamLen + ", AppParam=" + AppParam
                + "]";
    }


    @Override
    public String[] getFieldNames() {
        // The literals must spell each field name exactly, case included, and keep declaration
        // order, e.g. AppNameLen before AppName; renaming or reordering a field without editing
        // this list breaks that correspondence.
        return SendDataUtils.pacString("AppGroupNameLen", "AppGroupName",
                "AppNameLen", "AppName", "AppPathLen",
                "AppPath", "AppIconPathLen", "AppIconPath", "AppParamLen", "AppParam");

    }
}
