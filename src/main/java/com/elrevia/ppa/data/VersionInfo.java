/*
 * A mutable bean of four server-supplied values, each with a plain getter and setter and no
 * checks, so any field the response leaves out keeps its default: 0 for versionCode and null for
 * the three strings.
 */
package com.elrevia.ppa.data;

/**
 * The latest version the server offers; fastjson fills it through the setters.
 */
public class VersionInfo {
    private int versionCode;
    private String version;
    private String desc;
    private String downloadUrl;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
