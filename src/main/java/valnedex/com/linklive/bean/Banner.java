/*
 * Plain holder for one banner: title, url and cover image, with getters and setters only.
 */
package valnedex.com.linklive.bean;


/**
 * 首页轮播图
 */
public class Banner {
    private String title;
    /**
     * All three fields are null until set, and no URL check is made.
     */
    private String url;
    private String coverImage;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }
}
