package com.lorrirex.client.dto;

import java.util.ArrayList;

/**
 * A user: the profile of the signed-in user, or another user (interested users, contacts).
 */
public class User {
    private int id;
    private String name;
    /**
     * The phone number the user signs in with.
     */
    private String login;
    private String email;
    private String whatsapp;
    private String telegram;
    private String avatarUrl;
    private boolean showAsPartner;
    /**
     * Language id, 0 when none is chosen.
     */
    private int nativeLanguage;
    /**
     * Language ids; empty until a profile is loaded.
     */
    private ArrayList<Integer> selectedExcursionLanguages = new ArrayList<>();
    /**
     * True while a bank card is stored.
     */
    private boolean tokenSet;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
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

    public boolean isShowAsPartner() {
        return showAsPartner;
    }

    public int getNativeLanguage() {
        return nativeLanguage;
    }

    public ArrayList<Integer> getSelectedExcursionLanguages() {
        return selectedExcursionLanguages;
    }

    public boolean isTokenSet() {
        return tokenSet;
    }

    public void setTokenSet(boolean tokenSet) {
        this.tokenSet = tokenSet;
    }
}
