package com.synenix.live.bean;

/**
 * Payment method from the server's pay_menu. pay_type goes to PayUtil.getPayUrl; select marks
 * the chosen row on screen.
 */
public class PayWayBean {
    private int pay_type;
    private String desc;
    private boolean select;

    public int getPay_type() {
        return pay_type;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
