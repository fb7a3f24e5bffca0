package com.epson.epos2.simpleserial;

/**
 * Use in getStatus method to notify the current serial device status.<br>
 *
 */
public class SerialStatusInfo
{


    /**
     * Filled through setConnection and returned as is. The value is not range-checked, and it
     * reads 0 until it is set.
     */
    private int connection;


    /**
     * Acquires device connection status from the buffer.<br>
     *
     * @return Connection status
     *
     */
    public int getConnection()
    {
        return connection;
    }


    /**
     * The library sets the connection status to the buffer.
     *
     * @param status : Connection status
     */
    public void setConnection(int status)
    {
        connection = status;
    }
}
