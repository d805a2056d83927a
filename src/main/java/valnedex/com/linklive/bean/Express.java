/*
 * Plain holder for one parcel record: id, code and address strings.
 */
package valnedex.com.linklive.bean;


/**
 * 快递
 */
public class Express {
    private String id;
    /**
     * Null until set; no format check is made.
     */
    private String code;
    private String address;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
