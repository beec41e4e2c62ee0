package com.lorrirex.client.dto;

/**
 * A start time that a guide offers for an order; id is the offerID that acceptOffer sends.
 */
public class OfferTimeBean {
    private int id;
    private int guideID;
    private String guideName;
    /**
     * Offered start, epoch milliseconds.
     */
    private long time;

    public int getId() {
        return id;
    }

    public int getGuideID() {
        return guideID;
    }

    public String getGuideName() {
        return guideName;
    }

    public long getTime() {
        return time;
    }
}
