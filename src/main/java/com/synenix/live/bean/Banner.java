package com.synenix.live.bean;

/**
 * Home banner from the server. link is Base64-encoded, see BannerManager.decodeLink; id doubles
 * as a drawable id for local banners.
 */
public class Banner {
    private int id;
    private String img;
    private String link;
    private String title;

    public int getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }
}
