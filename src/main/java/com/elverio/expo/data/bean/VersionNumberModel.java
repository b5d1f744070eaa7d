/*
 * Reply describing an app release, returned by GetVersionInfo and also by PostException. It
 * carries the number, name, notes, size, download URL and whether the update is forced. It also
 * derives the relative file name for the downloaded package.
 */
package com.elverio.expo.data.bean;

import android.os.Environment;

public class VersionNumberModel extends APIResultBase {

    public String getApkName() {
        return ApkName;
    }

    public String getDownUrl() {
        return DownUrl;
    }

    /**
     * DIRECTORY_DOWNLOADS is the folder name Download, not an absolute path. With ApkName expo
     * this returns Download/Version/expo.apk.
     */
    public String getFullPath() {
        return  Environment.DIRECTORY_DOWNLOADS + "/" + getSubName();
    }

    public String getInfo() {
        return Info;
    }

    public String getName() {
        return Name;
    }

    public String getSize() {
        return Size;
    }

    /**
     * Recomputed from ApkName on each call. A null ApkName gives Version/null.apk through string
     * concatenation.
     */
    public String getSubName() {
        return  "Version/" + ApkName + ".apk";
    }

    public long getVersionNum() {
        return VersionNum;
    }

    public boolean isIsForcedUpdate() {
        return IsForcedUpdate;
    }

    public void setApkName(String value) {
        this.ApkName = value;
    }

    public void setDownUrl(String value) {
        this.DownUrl = value;
    }

    public void setInfo(String value) {
        this.Info = value;
    }

    public void setIsForcedUpdate(boolean value) {
        this.IsForcedUpdate = value;
    }

    public void setName(String value) {
        this.Name = value;
    }

    public void setSize(String value) {
        this.Size = value;
    }

    public void setVersionNum(long value) {
        this.VersionNum = value;
    }

    private String ApkName;
    private String DownUrl;
    private String Info;
    /**
     * False when the JSON omits it, read through isIsForcedUpdate().
     */
    private boolean IsForcedUpdate;
    private String Name;
    private String Size;
    /**
     * A long, so versions compare numerically; it is 0 when the JSON omits it.
     */
    private long VersionNum;
}
