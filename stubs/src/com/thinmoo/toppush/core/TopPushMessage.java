/*
 * Stand-in for the TopPush client (com.thinmoo.toppush), a push service that can't be had here.
 * A message as the push platforms deliver it.
 */
package com.thinmoo.toppush.core;

import java.io.Serializable;

public class TopPushMessage implements Serializable {

    private String alias;
    private String title;
    private String description;
    private String content;
    private String platform;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
