package com.model;

/**
 * A survey app of the server's getLogIn answer; the field names are the JSON's keys.
 */
public class modelApps {
    private Integer id;
    private String name;
    private String tp;
    private String inc;
    private String app;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTp() {
        return tp;
    }

    public String getInc() {
        return inc;
    }

    public String getApp() {
        return app;
    }
}
