/*
 * Plain holder of an excursion topic's id and name, with a selected flag the filter can set; the
 * class has no logic of its own.
 */
package com.lorrirex.client.dto;

/**
 * An excursion topic of the filter.
 */
public class Topic {
    private int id;
    private String name;
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
