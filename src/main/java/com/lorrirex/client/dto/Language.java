package com.lorrirex.client.dto;

/**
 * A language of the old languages endpoints.
 */
public class Language {
    private String name;

    public String getName() {
        return name;
    }
}
