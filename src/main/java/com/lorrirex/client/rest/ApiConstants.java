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

    public static final String BASE_URL = "https://api.excursions.example";

    protected static final String APP_METRICA = "YOUR_APPMETRICA_API_KEY";
}
