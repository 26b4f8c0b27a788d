/*
 * Callback with separate no-argument notifications for success and for error.
 */
package com.solrevan.driverapp.dao;

public interface OnInitChargeruleListener {
    void onSuccess();
    void onError();
}
