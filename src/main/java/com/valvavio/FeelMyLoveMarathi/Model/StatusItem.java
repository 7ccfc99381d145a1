/*
 * Plain data holder for one status entry, filled through setters and read by the adapters;
 * timestamp is kept as a string that the text adapter parses as epoch milliseconds.
 */
package com.valvavio.FeelMyLoveMarathi.Model;

public class StatusItem {
private int index;
private String title;
private String text;
private String subtitle;
private String source;
/**
 * Must hold a decimal long, because it is parsed for the relative date and also used to build
 * saved image file names.
 */
private String timestamp;
private String  imageUrl;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
