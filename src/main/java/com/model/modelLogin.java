/*
 * Holds the sign-in answer parsed from the server's JSON: a status flag and message, the user's
 * id, description and credentials, and the list of survey apps that user may see. The class only
 * has getters.
 */
package com.model;

import java.util.ArrayList;

/**
 * The server's getLogIn answer; the field names are the JSON's keys.
 */
public class modelLogin {
    private boolean status;
    private String msje;
    private Integer id;
    private String desc;
    private String user;
    private String pass;
    private ArrayList<modelApps> apps;

    public boolean getStatus() {
        return status;
    }

    public String getMsje() {
        return msje;
    }

    public Integer getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public ArrayList<modelApps> getApps() {
        return apps;
    }
}
