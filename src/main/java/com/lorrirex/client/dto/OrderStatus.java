/*
 * Holds an order's status code, a guide id and a list of offered times, each read and written
 * through plain getters and setters; offersTime stays null until set.
 */
package com.lorrirex.client.dto;

import java.util.ArrayList;

public class OrderStatus {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getGuideID() {
        return guideID;
    }

    public void setGuideID(int guideID) {
        this.guideID = guideID;
    }

    private int guideID;

    private ArrayList<OfferTimeBean> offersTime;

    public ArrayList<OfferTimeBean> getOffersTime() {
        return offersTime;
    }

    public void setOffersTime(ArrayList<OfferTimeBean> offersTime) {
        this.offersTime = offersTime;
    }


}
