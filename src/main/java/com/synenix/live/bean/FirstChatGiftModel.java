package com.synenix.live.bean;

/**
 * Gift offered for a first chat, read from the saved "firstGift" JSON.
 */
public class FirstChatGiftModel {
    private int id;
    private String name;
    private String img;
    private int count;
    private int price;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public int getCount() {
        return count;
    }

    public int getPrice() {
        return price;
    }
}
