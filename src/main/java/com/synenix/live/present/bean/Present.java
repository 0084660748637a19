/*
 * A serializable gift model holding id, price, count, hits, sender id, name, image and effect URL.
 * getKey builds an identity from the id plus whether the count is one, and equals compares only
 * those keys. copy makes a fresh present reset to a count and hits of one.
 */
package com.synenix.live.present.bean;

import java.io.Serializable;

public class Present implements Serializable {
    private int mId;
    private int mPrice;
    private int mCount = 1; // 默认一个
    private int mHits = 1;
    private int senderUid;
    private String mName;
    private String mImg;


    private String effect_url;

    public int getSenderUid() {
        return senderUid;
    }

    public void setSenderUid(int senderUid) {
        this.senderUid = senderUid;
    }

    public String getEffect_url() {
        return effect_url;
    }

    public void setEffect_url(String effect_url) {
        this.effect_url = effect_url;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getPrice() {
        return mPrice;
    }

    public void setPrice(int price) {
        this.mPrice = price;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public int getHits() {
        return mHits;
    }

    public void setHits(int hits) {
        this.mHits = hits;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getImg() {
        return mImg;
    }

    public void setImg(String img) {
        this.mImg = img;
    }

    /**
     * Example: id 7 with count 1 gives "7_combo"; id 7 with count 5, or 0, gives "7_compose".
     */
    public String getKey() {
        if (mCount == 1) {
            return mId + "_combo";
        }

        return mId + "_compose";
    }

    public Present copy() {
        // 默认数量和Hits都是1
        Present p = new Present();
        // senderUid and effect_url are not copied, so on the copy they read as 0 and null.
        p.mId = mId;
        p.mPrice = mPrice;
        p.mCount = 1;
        p.mHits = 1;
        p.mName = mName;
        p.mImg = mImg;
        return p;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Present)) return false;
        Present target = (Present) obj;
        // Price, hits, name and sender play no part, so two combo presents with the same id are
        // equal.
        return target.getKey().equals(getKey());
    }
}
