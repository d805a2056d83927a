/*
 * Serializable holder for one visitor pass: the community it belongs to, the area it opens, the
 * visitor's name and phone, a validity window, a use count and a creation time. Every field is a
 * String and each accessor reads or writes one field, so no format, range or ordering is checked
 * here.
 */
package valnedex.com.linklive.bean;

import java.io.Serializable;

/**
 * 访客通行证
 */
public class TemporaryVisitor implements Serializable {
    /**
     * A fixed serial version keeps stored or passed copies deserializable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String pwd;
    private String communityId;
    private String communityName;
    private String passArea;
    private String visitorName;
    private String visitorTelephone;
    /**
     * The validity window is two strings. Nothing here checks their format or that the start comes
     * before the end.
     */
    private String startTime;
    private String endTime;
    /**
     * Kept as text, so callers must parse it before comparing or counting.
     */
    private String useCount;
    private String createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public String getCommunityName() {
        return communityName;
    }

    public void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public String getPassArea() {
        return passArea;
    }

    public void setPassArea(String passArea) {
        this.passArea = passArea;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public String getVisitorTelephone() {
        return visitorTelephone;
    }

    public void setVisitorTelephone(String visitorTelephone) {
        this.visitorTelephone = visitorTelephone;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getUseCount() {
        return useCount;
    }

    public void setUseCount(String useCount) {
        this.useCount = useCount;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
