package com.ixvatia.network;

/**
 * One wallet entry. Java with getters, because callers read it both as tx.type and as
 * tx.getType(). Dates are yyyy-MM-dd and times HH:mm[:ss]; the amount is a string.
 */
public final class Transaction {
    private String type;
    private String mode;
    private String status;
    private String amount;
    private String remark;
    private String date;
    private String time;

    public String getType() {
        return type;
    }

    public String getMode() {
        return mode;
    }

    public String getStatus() {
        return status;
    }

    public String getAmount() {
        return amount;
    }

    public String getRemark() {
        return remark;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
