/*
 * Plain data holder for one announcement: id, title, creation time and cover image URL, all
 * strings with no parsing.
 */
package valnedex.com.linklive.bean;


/**
 * 小区公告
 */
public class Announcement {
    private String id;
    private String title;
    /**
     * Stored as text, not as a Date, so no parsing or time zone is applied here.
     */
    private String createTime;
    private String coverImageUrl;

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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }
}
