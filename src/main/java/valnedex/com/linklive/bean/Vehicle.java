/*
 * Plain holder for one vehicle, an id and a number string, with getters and setters only.
 */
package valnedex.com.linklive.bean;


/**
 * 车辆
 */
public class Vehicle {
    private String id;
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
