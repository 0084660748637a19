/*
 * Holds one consumption option. It has titles, a goods count, and a price and discounted price,
 * all as strings. It also has int codes for consume type, order source, message group, robot and
 * default selection, plus a tag, three send_* strings and a boolean check flag. Every accessor is
 * a plain field read or write except getSend_good, which can substitute send_goods depending on
 * MultiPackgeUtil.isYuebei(). toString prints the titles, prices, codes and tag only.
 */
package com.synenix.live.bean;

import com.synenix.live.util.MultiPackgeUtil;

import java.io.Serializable;

public class Consume implements Serializable{

    private String title;
    private String sub_title;
    private String goods_count;
    /**
     * Prices are kept as strings; nothing here parses or compares them.
     */
    private String price;
    private String discount_price;
    private int consume_type;
    private int order_from_type;
    private String tag_value;
    private int order_msg_group_id;
    private int order_robot_id;
    private int default_select;

    /**
     * There are two similarly named fields here. getSend_good chooses between them, while
     * getSend_goods returns send_goods exactly as stored.
     */
    private String send_good;
    private String send_goods;
    private String send_phone_fare;

    public String getSend_good() {
        // Returns send_goods when isYuebei() is true and send_goods is non-null, and send_good
        // otherwise. For example, after setSend_good("a") with send_goods set to "b", the getter
        // returns "b" under isYuebei and "a" otherwise. So a set followed by a get does not return
        // the same value in that case.
        return MultiPackgeUtil.isYuebei() && getSend_goods() != null ? getSend_goods() : send_good;
    }

    public String getSend_phone_fare() {
        return send_phone_fare;
    }

    public void setSend_phone_fare(String send_phone_fare) {
        this.send_phone_fare = send_phone_fare;
    }

    public void setSend_good(String send_good) {
        this.send_good = send_good;
    }

    public String getSend_goods() {
        return send_goods;
    }

    public void setSend_goods(String send_goods) {
        this.send_goods = send_goods;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSub_title() {
        return sub_title;
    }

    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }

    public String getGoods_count() {
        return goods_count;
    }

    public void setGoods_count(String goods_count) {
        this.goods_count = goods_count;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDiscount_price() {
        return discount_price;
    }

    public void setDiscount_price(String discount_price) {
        this.discount_price = discount_price;
    }

    public int getConsume_type() {
        return consume_type;
    }

    public void setConsume_type(int consume_type) {
        this.consume_type = consume_type;
    }

    public int getOrder_from_type() {
        return order_from_type;
    }

    public void setOrder_from_type(int order_from_type) {
        this.order_from_type = order_from_type;
    }

    public String getTag_value() {
        return tag_value;
    }

    public void setTag_value(String tag_value) {
        this.tag_value = tag_value;
    }

    public int getOrder_msg_group_id() {
        return order_msg_group_id;
    }

    public void setOrder_msg_group_id(int order_msg_group_id) {
        this.order_msg_group_id = order_msg_group_id;
    }

    public int getOrder_robot_id() {
        return order_robot_id;
    }

    public void setOrder_robot_id(int order_robot_id) {
        this.order_robot_id = order_robot_id;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /**
     * Declared after its accessors, this flag starts false. It is independent of default_select,
     * which is a separate int that nothing here links to it.
     */
    private boolean check;

    public int getDefault_select() {
        return default_select;
    }

    public void setDefault_select(int default_select) {
        this.default_select = default_select;
    }

    @Override
    public String toString() {
        // Leaves out the send_* fields, check and default_select, so two options that differ only
        // in those print the same.
        return "Consume{" +
                "title='" + title + '\'' +
                ", sub_title='" + sub_title + '\'' +
                ", goods_count='" + goods_count + '\'' +
                ", price='" + price + '\'' +
                ", discount_price='" + discount_price + '\'' +
                ", consume_type=" + consume_type +
                ", order_from_type=" + order_from_type +
                ", order_msg_group_id=" + order_msg_group_id +
                ", order_robot_id=" + order_robot_id +
                ", tag_value='" + tag_value + '\'' +
                '}';
    }
}
