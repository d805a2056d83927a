/*
 * Holder for a community's id, name and the ids of its enabled functions.
 */
package valnedex.com.linklive.bean;


/**
 * 小区，functionConfig为开通的功能id
 */
public class Community {
    private String id;
    private String name;
    /**
     * A boxed Integer array, so both the array and its entries can be null; it is stored and
     * returned by reference.
     */
    private Integer[] functionConfig;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer[] getFunctionConfig() {
        return functionConfig;
    }

    public void setFunctionConfig(Integer[] functionConfig) {
        this.functionConfig = functionConfig;
    }
}
