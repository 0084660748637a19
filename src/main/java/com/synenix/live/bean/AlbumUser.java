package com.synenix.live.bean;

import java.io.Serializable;

/**
 * Photo in the current user's own album. Every field is kept as the String the server sends,
 * status included ("3" counts as a failed review in GalleryActivity). The empty instance at
 * index 0 of the album lists backs the add tile.
 */
public class AlbumUser implements Serializable {
    private String id;
    private String uid;
    private String name;
    private String path;
    private String thumb;
    private String ctime;
    private String hits;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
