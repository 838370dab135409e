package com.model;

/**
 * One row of the Apps table as the lists show it; nameApk is the slug taken from the route.
 */
public class cardItem {
    private int id;
    private String survey;
    private String type;
    private String url;
    private String image;
    private String nameApk;

    public cardItem(int id, String survey, String type, String url, String image, String nameApk) {
        this.id = id;
        this.survey = survey;
        this.type = type;
        this.url = url;
        this.image = image;
        this.nameApk = nameApk;
    }

    public int getId() {
        return id;
    }

    public String getSurvey() {
        return survey;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getNameApk() {
        return nameApk;
    }
}
