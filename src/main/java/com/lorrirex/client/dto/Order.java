/*
 * Carries an order's ids, status, texts, price, durations and four epoch-millisecond dates. There
 * are only getters, so any code that receives an Order can read it but not change it.
 */
package com.lorrirex.client.dto;

/**
 * An order of an excursion by the user, its status (constants.ExcursionConstants) and times.
 */
public class Order {
    private int id;
    /**
     * Refers to the excursion that was ordered, while id refers to the order itself.
     */
    private int excursionID;
    /**
     * 0 until a guide is assigned.
     */
    private int guideID;
    private int status;
    private String name;
    /**
     * HTML.
     */
    private String description;
    private String locationName;
    private String imageUrl;
    private int price;
    private int minutes;
    private int additionalMinutes;
    /**
     * Epoch milliseconds, as are the other dates.
     */
    private long startDate;
    /**
     * endDate minus startDate gives a length in milliseconds; 5,400,000 ms divided by 60,000 is 90
     * minutes.
     */
    private long endDate;
    private long startDateAdditional;
    private long endDateAdditional;
    private boolean ratedByUser;

    public int getId() {
        return id;
    }

    public int getExcursionID() {
        return excursionID;
    }

    /**
     * An int cannot be null, so callers test for 0 to see that no guide is set.
     */
    public int getGuideID() {
        return guideID;
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getPrice() {
        return price;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getAdditionalMinutes() {
        return additionalMinutes;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getStartDateAdditional() {
        return startDateAdditional;
    }

    public long getEndDateAdditional() {
        return endDateAdditional;
    }

    public boolean isRatedByUser() {
        return ratedByUser;
    }
}
