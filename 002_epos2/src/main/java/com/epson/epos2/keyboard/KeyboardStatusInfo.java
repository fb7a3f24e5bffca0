package com.epson.epos2.keyboard;

/**
 * Use in getStatus method to notify the latest status of a keyboard.<br>
 *
 */
public class KeyboardStatusInfo
{


    /**
     * Filled through setConnection and returned as is. The value is not range-checked, and it
     * reads 0 until it is set.
     */
    private int connection;


    /**
     * Acquire the connection status with a keyboard from the buffer.<br>
     *
     * @return      Connection status
     *
     */
    public int getConnection()
    {
        return connection;
    }


    /**
     * The library sets the connection status to the buffer.
     *
     * @param val Connection status
     */
    public void setConnection(int val)
    {
        connection = val;
    }
}
