/*
 * Serializable holder for one notification message: title and content, fields describing what a
 * tap opens, the owning community id and a creation time. It has no logic, and each getter and
 * setter reads or writes a single field, so instances can be passed whole through Java
 * serialization.
 */
package valnedex.com.linklive.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 消息，notifyValue决定点击后打开的界面，cid为消息所属的小区
 */
public class MessageData implements Serializable {
    /**
     * A fixed serial version lets serialized copies keep deserializing as long as later field
     * changes stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String content;
    private String notifyType;
    /**
     * This is the only primitive among the notify fields, so it reads 0 when never set.
     */
    private int notifyValue;
    private String notifyData;
    private String cid;
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public int getNotifyValue() {
        return notifyValue;
    }

    public void setNotifyValue(int notifyValue) {
        this.notifyValue = notifyValue;
    }

    public String getNotifyData() {
        return notifyData;
    }

    public void setNotifyData(String notifyData) {
        this.notifyData = notifyData;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
