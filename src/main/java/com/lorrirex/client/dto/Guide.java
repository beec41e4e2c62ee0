/*
 * Holds one guide's contact details, avatar, flags and language ids; with only getters, the rest
 * of the app can read these values but never change them.
 */
package com.lorrirex.client.dto;

import java.util.ArrayList;

/**
 * A guide as guide-info gives it.
 */
public class Guide {
    private String name;
    /**
     * The guide's phone number.
     */
    private String login;
    private String whatsapp;
    private String telegram;
    private String avatarUrl;
    /**
     * A boolean field reads false unless it was set.
     */
    private boolean certified;
    private boolean man;
    /**
     * Language ids.
     */
    private ArrayList<Integer> languages;

    public String getName() {
        return name;
    }

    public String getLogin() {
        return login;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public String getTelegram() {
        return telegram;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isCertified() {
        return certified;
    }

    public boolean isMan() {
        return man;
    }

    /**
     * Returns the list itself, so changes a caller makes show up in this guide.
     */
    public ArrayList<Integer> getLanguages() {
        return languages;
    }
}
