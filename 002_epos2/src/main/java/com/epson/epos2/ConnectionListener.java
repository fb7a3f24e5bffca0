package com.epson.epos2;

/**
 * Receives connection events (EVENT_RECONNECTING, EVENT_RECONNECT, EVENT_DISCONNECT) of a device
 * object, which is passed as deviceObj.
 */
public interface ConnectionListener {
    public void onConnection(Object deviceObj, int eventType);
}
