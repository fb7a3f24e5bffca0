package com.epson.epos2.printer;

/**
 * Use in getStatus method to notify the current printer status.<br>
 *
 */
public class PrinterStatusInfo
{
    /**
     * Each field holds a raw int status that is stored by its setter and returned by its getter
     * unchanged. No setter checks the range, and no field depends on another, so setting one
     * status never changes the others.
     */
    private int connection;
    /**
     * A field whose setter was never called reads 0. A getter therefore cannot tell an unset
     * status from a status whose value is 0.
     */
    private int online;
    private int coverOpen;
    private int paper;
    private int paperFeed;
    private int panelSwitch;
    private int waitOnline;
    private int drawer;
    private int errorStatus;
    private int autoRecoverError;
    private int buzzer;
    private int adapter;
    private int batteryLevel;


    /**
     * Acquires printer connection status from the buffer.<br>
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

    /**
    * Acquires printer online status from the buffer.<br>
    *
    * @return Online status
    *
    */
    public int getOnline()
    {
        return online;
    }


    /**
     * The library sets the online status to the buffer.
     *
     * @param status : See getOnline for the values that can be set.
     */
    public void setOnline(int status)
    {
        online = status;
    }


    /**
     * Acquires printer cover status from the buffer.<br>
     *
     * @return Cover status
     *
     */
    public int getCoverOpen()
    {
        return coverOpen;
    }


    /**
     * The library sets the cover status to the buffer.
     *
     * @param status : See getCoverOpen for the values that can be set.
     */
    public void setCoverOpen(int status)
    {
        coverOpen = status;
    }


    /**
     * Acquires printer paper status from the buffer.<br>
     *
     * @return Paper status
     *
     */
    public int getPaper()
    {
        return paper;
    }


    /**
     * The library sets the paper status to the buffer.
     *
     * @param status : See getPaper for the values that can be set.
     */
    public void setPaper(int status)
    {
        paper = status;
    }


    /**
     * Acquires printer paper feed status from the buffer.<br>
     *
     * @return Paper feed status
     *
     */
    public int getPaperFeed()
    {
        return paperFeed;
    }


    /**
     * Sets paper feed status to the buffer.
     *
     * @param status : See getPaperFeed for the values that can be set.
     */
    public void setPaperFeed(int status)
    {
        paperFeed = status;
    }

    /**
     * Acquires whether the panel switch of the printer is tapped or not.<br>
     *
     * @return Panel switch status
     *
     */
    public int getPanelSwitch()
    {
        return panelSwitch;
    }


    /**
     * The library sets the panel switch status to the buffer.
     * See getPanelSwitch for the values that can be set.
     *
     * @param status : Panel switch status
     */
    public void setPanelSwitch(int status)
    {
        panelSwitch = status;
    }


    /**
     * Acquires printer online-waiting from the buffer.<br>
     *
     * @return Online-waiting status
     *
     */
    public int getWaitOnline()
    {
        return waitOnline;
    }


    /**
     * The library sets the online-waiting status to the buffer.
     *
     * @param status : See getWaitOnline for the values that can be set.
     */
    public void setWaitOnline(int status)
    {
        waitOnline = status;
    }


    /**
     * Acquires printer drawer open status from the buffer.<br>
     *
     * @return Drawer status
     *
     */
    public int getDrawer()
    {
        return drawer;
    }


    /**
     * The library sets the drawer open status to the buffer.
     *
     * @param status : See getDrawer for the values that can be set.
     */
    public void setDrawer(int status)
    {
        drawer = status;
    }


    /**
     * Acquires printer error status from the buffer.<br>
     *
     * @return Error status
     *
     */
    public int getErrorStatus()
    {
        return errorStatus;
    }


    /**
     * The library sets the error status to the buffer.
     *
     * @param status : See getErrorStatus for the values that can be set.
     */
    public void setErrorStatus(int status)
    {
        errorStatus = status;
    }


    /**
     * Acquires printers auto recover error status from the buffer.<br>
     *
     * @return Auto recover error status
     *
     */
    public int getAutoRecoverError()
    {
        return autoRecoverError;
    }


    /**
     * The library sets the auto-recover error status to the buffer.
     *
     * @param status : See getAutoRecoverError for the values that can be set.
     */
    public void setAutoRecoverError(int status)
    {
        autoRecoverError = status;
    }


    /**
     * Acquires printer buzzer status from the buffer.<br>
     *
     * @return Buzzer status
     *
     */
    public int getBuzzer()
    {
        return buzzer;
    }


    /**
     * The library sets the buzzer status to the buffer.
     *
     * @param status : See getBuzzer for the values that can be set.
     */
    public void setBuzzer(int status)
    {
        buzzer = status;
    }


    /**
     * Acquires printer AC adapter status from the buffer.<br>
     *
     * @return AC adapter status
     *
     */
    public int getAdapter()
    {
        return adapter;
    }


    /**
     * The library sets the AC adapter status to the buffer.
     *
     * @param status : See getAdapter for the values that can be set.
     */
    public void setAdapter(int status)
    {
        adapter = status;
    }


    /**
     * Acquires printer battery level from the buffer.<br>
     *
     * @return Battery level
     *
     */
    public int getBatteryLevel()
    {
        return batteryLevel;
    }


    /**
     * The library sets the battery charge status to the buffer.
     *
     * @param status : See getBatteryLevel for the values that can be set.
     */
    public void setBatteryLevel(int status)
    {
        batteryLevel = status;
    }
}
