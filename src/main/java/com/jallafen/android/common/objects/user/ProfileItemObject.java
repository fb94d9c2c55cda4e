package com.jallafen.android.common.objects.user;

/**
 * A row of the profile list: title, subtitle and an image given by URL or, when positive, by
 * resource.
 */
public class ProfileItemObject {

    private final String title;
    private String subtitle;
    private String imageURL;
    private int imageResource;

    public ProfileItemObject(String title, String subtitle, String imageURL) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageURL = imageURL;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }
}
