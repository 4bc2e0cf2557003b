/*
 * Holds settings with defaults: two image base URLs, a session id that starts empty and a login
 * value that starts at 0. Each one can be read and replaced through its getter and setter.
 */
package com.lorvenia.crazysight.pad.model;

public class MyConfig extends Bean {
    /**
     * Unlike tcimage_url_base, this default has no trailing slash.
     */
    private String hotelimage_url_base = "http://ustatic.17u.cn/hotel";
    private String tcimage_url_base = "http://upload.17u.com/uploadfile/scenerypic_common/";
    private String session_id = "";
    /**
     * Starts at 0. Only the setter changes it, and the setter accepts any int.
     */
    private int login = 0;

    public String getTcimage_url_base() {
        return tcimage_url_base;
    }

    public void setTcimage_url_base(String tcimage_url_base) {
        this.tcimage_url_base = tcimage_url_base;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public int getLogin() {
        return login;
    }

    public void setLogin(int login) {
        this.login = login;
    }

    public String getHotelimage_url_base() {
        return hotelimage_url_base;
    }

    public void setHotelimage_url_base(String hotelimage_url_base) {
        this.hotelimage_url_base = hotelimage_url_base;
    }
}
