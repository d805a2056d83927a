/*
 * Stand-in for the DoorMaster video-intercom SDK (com.doormaster.vphone), a vendor service that
 * can't be had here. The states of a call.
 */
package com.doormaster.vphone.config;

public enum DMCallState {
    OutgoingRinging, Connected, StreamsRunning, Error, CallEnd
}
