/*
 * Callback that receives the data that was read as one string once reading completes.
 */
package com.solrevan.driverapp.dao;

public interface OnNoticeReadComplete {
    void onReadComplete(String data);
}
