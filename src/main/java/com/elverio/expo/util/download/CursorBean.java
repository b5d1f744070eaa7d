/*
 * A plain mutable holder for one download's fields, with one getter and setter each and no checks
 * or conversion; a new instance has id, status and timeStamp 0 and null title and file until the
 * setters are called.
 */
package com.elverio.expo.util.download;

/**
 * One DownloadManager row: its id, title, local file, status and last-modified time.
 */
public class CursorBean {
    private long id;
    private String title;
    private String file;
    private int status;
    private long timeStamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
