package com.lorrirex.client.rest;

/**
 * Константы для работы в частью API
 */
public class ApiConstants {

    public static final String OLD_ENDPOINT_PREFIX = "api/";

    /**
     * The leading slash resolves paths from the host root and ignores any base URL path.
     */
    static final String NEW_ENDPOINT_PREFIX = "/excursion-order-service/api/v2/";

    /**
     * The system property lorrirex.baseUrl points the app at another server, e.g. the backend
     * stand-in on this machine.
     */
    public static final String BASE_URL = System.getProperty("lorrirex.baseUrl", "https://api.excursions.example");

    protected static final String APP_METRICA = "00000000-0000-4000-8000-000000000000";
}
