package com.lorvenia.crazysight.pad.model;

/**
 * Holds only the avatar URL.
 */
public class Config extends Bean {
    private String avatar_url;

    public String getAvatar_url(){
        return this.avatar_url;
    }
}
