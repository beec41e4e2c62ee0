package com.lorrirex.client.dto;

/**
 * A support question of the user, with the support's answer once there is one.
 */
public class SupportTicket {
    private int id;
    private String title;
    private String body;
    /**
     * Null until support answers.
     */
    private String answer;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getAnswer() {
        return answer;
    }
}
