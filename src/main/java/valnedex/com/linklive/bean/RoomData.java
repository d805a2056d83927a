/*
 * Plain holder for one room record with getters and setters only. Unlike MessageData it is not
 * Serializable.
 */
package valnedex.com.linklive.bean;

import java.util.Date;

/**
 * 房屋，feeValue为每平米每月的物业费
 */
public class RoomData {
    private String id;
    /**
     * Area and fee are stored as strings, so any arithmetic on them, such as fee times area, needs
     * the caller to parse them first.
     */
    private String area;
    private String feeValue;
    private Date renewDeadline;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getFeeValue() {
        return feeValue;
    }

    public void setFeeValue(String feeValue) {
        this.feeValue = feeValue;
    }

    public Date getRenewDeadline() {
        return renewDeadline;
    }

    public void setRenewDeadline(Date renewDeadline) {
        this.renewDeadline = renewDeadline;
    }
}
