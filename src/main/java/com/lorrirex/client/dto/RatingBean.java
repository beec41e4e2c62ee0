package com.lorrirex.client.dto;

/**
 * One rating of an excursion: tourist name, date in epoch milliseconds, rating and comment.
 */
public class RatingBean {
    private String name;
    private long date;
    private double rating;
    private String comment;

    public String getName() {
        return name;
    }

    public long getDate() {
        return date;
    }

    public double getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }
}
