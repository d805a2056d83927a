/*
 * Serializable door-key record for both the user's own keys and keys shared by others. It holds
 * the room and community, validity times and the contact fields of the people involved. masterId
 * tells the two kinds apart as the class comment describes. accepted and masterId are ints that
 * stay 0 until set, while every other field is a string that stays null.
 */
package valnedex.com.linklive.bean;

import java.io.Serializable;

/**
 * 钥匙，自己的钥匙masterId为-1，别人分享的钥匙masterId为分享人的钥匙id
 */
public class Key implements Serializable {
    /**
     * A fixed serial version lets stored or passed keys deserialize after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * An int flag; the class does not check its value.
     */
    private int accepted;
    /**
     * An int, although the key's own id is a String, so a sharer's key id must fit in the int
     * range; -1 marks the user's own key.
     */
    private int masterId;
    /**
     * communityId and roomId are kept beside the display names communityName and roomAddress and
     * are set separately.
     */
    private String communityId;
    private String communityName;
    private String roomAddress;
    private String roomId;
    /**
     * Start and end times are stored as text; no check here ensures that start comes before end.
     */
    private String validStartTime;
    private String validEndTime;
    /**
     * shareName and the account fields that follow are free strings with no validation.
     */
    private String shareName;
    private String accountName;
    private String accountTelephone;
    private String headImageUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getAccepted() {
        return accepted;
    }

    public void setAccepted(int accepted) {
        this.accepted = accepted;
    }

    public int getMasterId() {
        return masterId;
    }

    public void setMasterId(int masterId) {
        this.masterId = masterId;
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

    public String getRoomAddress() {
        return roomAddress;
    }

    public void setRoomAddress(String roomAddress) {
        this.roomAddress = roomAddress;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getValidStartTime() {
        return validStartTime;
    }

    public void setValidStartTime(String validStartTime) {
        this.validStartTime = validStartTime;
    }

    public String getValidEndTime() {
        return validEndTime;
    }

    public void setValidEndTime(String validEndTime) {
        this.validEndTime = validEndTime;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountTelephone() {
        return accountTelephone;
    }

    public void setAccountTelephone(String accountTelephone) {
        this.accountTelephone = accountTelephone;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }
}
