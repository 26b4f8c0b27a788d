/*
 * Single-method callback that delivers an integer type code as its result.
 */
package com.solrevan.driverapp.dao;

public interface CancleOrderCallback {
    void onResult(int type);
}
