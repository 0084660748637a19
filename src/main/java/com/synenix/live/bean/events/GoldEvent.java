/*
 * Holds one mutable string count, set at construction and replaceable through its setter; nothing
 * here parses or checks it.
 */
package com.synenix.live.bean.events;

public class GoldEvent {

    private String giftCount;

    public GoldEvent(String giftCount) {
        this.giftCount = giftCount;
    }

    public String getGiftCount() {
        return giftCount;
    }

    public void setGiftCount(String giftCount) {
        this.giftCount = giftCount;
    }
}
