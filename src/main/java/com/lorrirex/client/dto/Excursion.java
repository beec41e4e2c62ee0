package com.lorrirex.client.dto;

import java.util.ArrayList;

/**
 * An excursion: details, prices, position, pictures and whether the user likes it.
 */
public class Excursion {
    private int id;
    private String name;
    /**
     * HTML.
     */
    private String description;
    /**
     * The place's name.
     */
    private String location;
    private double latitude;
    private double longitude;
    /**
     * What the excursion costs now.
     */
    private int price;
    /**
     * On sale, the price before the sale, which the lists show as the old price; 0 otherwise.
     */
    private int salePrice;
    private int minutes;
    private String imageUrl;
    /**
     * Ids of the excursion's pictures, one carousel page each.
     */
    private ArrayList<Integer> excursionImagesId;
    private boolean favorite;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getPrice() {
        return price;
    }

    public int getSalePrice() {
        return salePrice;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ArrayList<Integer> getExcursionImagesId() {
        return excursionImagesId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
