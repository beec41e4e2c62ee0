package com.lorrirex.client.interfaces;

/**
 * Интерфейс поиска элементов и инициализации UI
 */
public interface OnActivityCreated {
    /**
     * Implementations look up views here, so call it only after the content view has been set.
     */
    void initUI();
}
