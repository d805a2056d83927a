/*
 * Serializable holder for the logged-in account's profile, with every field a string behind plain
 * getters and setters.
 */
package valnedex.com.linklive.bean;

import java.io.Serializable;

/**
 * 账号信息，登录后保存在"account_data"中
 */
public class AccountData implements Serializable {

    /**
     * A fixed serial version lets saved copies deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * 昵称
     */
    private String account;
    private String telephone;
    /**
     * 头像在七牛上的key
     */
    private String headImage;
    /**
     * "0"男 "1"女
     */
    private String gender;
    private String region;
    /**
     * 语音设备的token
     */
    private String deviceToken;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getGender() {
        return gender;
    }

    /**
     * No check is made here; values other than "0" or "1" are stored as given.
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Null until set, like every field in this class.
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
