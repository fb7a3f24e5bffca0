package com.epson.epos2.simpleserial;

/**
 * Receives the bytes that the serial device sends.
 */
public interface ReceiveListener
{
    public void onSimpleSerialReceive(SimpleSerial serialObj, byte[] data);
}
