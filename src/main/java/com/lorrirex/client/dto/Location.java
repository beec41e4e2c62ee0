package com.lorrirex.client.dto;

/**
 * A guide's position as guides-around lists it. Nothing in the app reads its fields.
 */
public class Location {
}
