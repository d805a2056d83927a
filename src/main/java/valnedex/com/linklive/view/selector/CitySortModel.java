/*
 * Holds one selectable entry: its id, its display name, and the sort letters that PinyinComparator
 * orders by and SortAdapter groups by.
 */
package valnedex.com.linklive.view.selector;

/**
 * 按拼音首字母排序的小区
 */
public class CitySortModel {

    private String id;
    private String name;
    /**
     * 拼音首字母，不是字母时为null
     */
    private String sortLetters;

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

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
