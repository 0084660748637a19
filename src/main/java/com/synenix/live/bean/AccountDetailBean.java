/*
 * Carries one account-detail row whose fields all arrive as strings. The time and the two money
 * fields are converted only when read: the timestamp becomes a formatted date, and the amounts
 * become ratio-scaled figures with two decimals.
 */
package com.synenix.live.bean;

import com.synenix.live.application.LokApp;
import com.synenix.live.util.TimeUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AccountDetailBean {

    private String id;
    private String account;
    private String type;
    private String ctime;
    private String amount;
    private String sub_type;

    public void setSubType(String sub_type) {
        this.sub_type = sub_type;
    }

    public String getSubType() {
        return sub_type;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getCtime() {
        // Appending "000" turns a seconds value into milliseconds as text, so "12" becomes 12000;
        // a null ctime becomes "null000" and throws NumberFormatException.
        return TimeUtil.stampToDate(Long.parseLong(this.ctime+"000"));
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Divides by the ratio from the user config manager, rounds half up to two places, then prints
     * through double. For example, 1 over a ratio of 3 gives "0.33", while 1200 over 100 gives
     * "12.0", not "12.00".
     */
    public String getAmount() {
        BigDecimal bd = new BigDecimal(Double.valueOf(amount) / LokApp.getInstance().getUserConfigManager().getRatio());
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        return String.valueOf(bd.doubleValue());
    }


    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccount() {
        // Applies the same ratio division, rounding and printing to account as getAmount does to
        // amount.
        BigDecimal bd = new BigDecimal(Double.valueOf(this.account) / LokApp.getInstance().getUserConfigManager().getRatio());
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        return String.valueOf(bd.doubleValue());
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }


    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
