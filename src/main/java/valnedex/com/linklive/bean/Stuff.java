/*
 * Plain holder for a name and a telephone number with getters and setters. It has no logic and is
 * not Serializable.
 */
package valnedex.com.linklive.bean;


/**
 * 物业管家
 */
public class Stuff {
    private String name;
    private String telephone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
}
