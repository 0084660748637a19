package com.synenix.live.bean;

import java.io.Serializable;

/**
 * Photo in another user's album, as the user detail and robot album screens get it.
 * visible 1 marks a photo that may be opened; other values show it locked.
 */
public class AlbumRobot implements Serializable {
    private String id;
    private String path;
    private String thumb;
    private String uid;
    private int visible;

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
