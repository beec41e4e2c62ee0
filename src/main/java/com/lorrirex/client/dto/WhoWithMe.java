package com.lorrirex.client.dto;

/**
 * An invite another user sent to this user: the invite id, its order and the excursion's details.
 */
public class WhoWithMe {
    private int id;
    private int orderID;
    private int excursionID;
    private String name;
    private String location;
    private String shortLocation;
    private String description;
    private int price;
    private int minutes;
    /**
     * Name of the user who invited.
     */
    private String whoInvite;
    private String imageUrl;

    public int getId() {
        return id;
    }

    public int getOrderID() {
        return orderID;
    }

    public int getExcursionID() {
        return excursionID;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getShortLocation() {
        return shortLocation;
    }

    public String getDescription() {
        return description;
    }

    public int getPrice() {
        return price;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getWhoInvite() {
        return whoInvite;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
