package com.synenix.live.bean;

/**
 * Privilege cell of the noble screen, built locally: an icon resource, a title and a line of
 * text.
 */
public class PrivilegeModel {
    private int imageId;
    private String title;
    private String content;

    public PrivilegeModel(int imageId, String title, String content) {
        this.imageId = imageId;
        this.title = title;
        this.content = content;
    }

    public int getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
