package com.lorrirex.client.interfaces;

/**
 * Интерфейс для получения данных о локации
 */
public interface LocationCallBack {
    /**
     * Нет разрешения на получение locaiton
     */
    void noPermission();

    /**
     * Получены данные по локации
     * @param lat широта в десятичной дроби
     * @param lon долгота в десятичной дроби
     */
    void handleLatLong(double lat , double lon);

    /**
     * Не удалось получить данные по локации
     */
    void error();
}
