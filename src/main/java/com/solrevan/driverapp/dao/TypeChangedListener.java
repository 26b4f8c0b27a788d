package com.solrevan.driverapp.dao;

/**
 * Receives the server's reply to a settlement-type change, with the card and password it was sent with.
 */
public interface TypeChangedListener {
    void OnTypeChanged(String result,String card, String pwd);
}
