/*
 * Serializable description of one function: a numeric id, an icon URL and description text.
 */
package valnedex.com.linklive.bean;

import java.io.Serializable;

/**
 * 小区开通的功能，id为FunctionConst.ServiceItem
 */
public class AppFunctionData implements Serializable {
    /**
     * A fixed serial version keeps serialized copies compatible across compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0 when never set.
     */
    private int id;
    private String iconUrl;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
