package com.model;

/**
 * The server's getCode answer; the field names are the JSON's keys.
 */
public class modelUninstall {
    private boolean status;
    private String msje;
    private String code;

    public boolean getStatus() {
        return status;
    }

    public String getMsje() {
        return msje;
    }

    public String getCode() {
        return code;
    }
}
