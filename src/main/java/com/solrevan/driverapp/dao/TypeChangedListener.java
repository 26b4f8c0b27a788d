package com.solrevan.driverapp.dao;

/**
 * Receives a type change with its previous and new value.
 */
public interface TypeChangedListener {
    void OnTypeChanged(String type,String fromType, String toType);
}
