/*
 * Stand-in for the DoorMaster video-intercom SDK (com.doormaster.vphone), a vendor service that
 * can't be had here. The error handed to the app's callbacks.
 */
package com.doormaster.vphone.exception;

public class DMException extends Exception {

    public DMException(String message) {
        super(message);
    }
}
