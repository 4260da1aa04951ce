package com.galsavo.remote.verify.bean;

/**
 * One application of the VPN portal list. XMLAttrParser fills the fields by reflection from the
 * attributes of the same name, so the field names are the attribute names.
 */
public class VPNAppList extends BaseAppList {
    private String appname;
    private String path;
    private String dir;
    private String icon;
    private String parameter;
    private String mapid;
    private String addr;

    public VPNAppList() {
    }

    public String getAppname() {
        return appname;
    }

    public String getPath() {
        return path;
    }

    public String getDir() {
        return dir;
    }

    public String getIcon() {
        return icon;
    }

    public String getParameter() {
        return parameter;
    }

    public String getMapid() {
        return mapid;
    }

    public String getAddr() {
        return addr;
    }
}
