/*
 * A plain data holder for one ad, built with the no-argument constructor and filled through
 * setters. AdBannerView reads its image URL to load each page.
 */
package com.ixnozo.entity;

/**
 * One home-page banner ad: its image, link and text.
 */
public class AdInfo {

    private String advImg;
    private String advLink;
    private String advDesc;

    public AdInfo() {
    }

    public String getAdvImg() {
        return advImg;
    }

    public void setAdvImg(String advImg) {
        this.advImg = advImg;
    }

    public String getAdvLink() {
        return advLink;
    }

    public void setAdvLink(String advLink) {
        this.advLink = advLink;
    }

    public void setAdvDesc(String advDesc) {
        this.advDesc = advDesc;
    }
}
