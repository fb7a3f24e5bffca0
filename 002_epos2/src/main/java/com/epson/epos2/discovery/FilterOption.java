/*
 * Holds the search criteria in plain fields with getters and setters. No setter checks its value,
 * so a bad value such as device type 9 only fails later, when Discovery.start is called.
 */
package com.epson.epos2.discovery;

/**
 * Search criteria for Discovery.start. Each value is one of Discovery's constants; the native
 * layer rejects a value outside their ranges.
 */
public class FilterOption
{
    private int portType = Discovery.PORTTYPE_ALL;
    private String broadcast = "255.255.255.255";
    private int deviceModel = Discovery.MODEL_ALL;
    private int epsonFilter = Discovery.FILTER_NONE;
    /**
     * With TYPE_ALL every announced type is reported; setDeviceType narrows the search to one
     * type.
     */
    private int deviceType = Discovery.TYPE_ALL;

    public int getPortType()
    {
        return portType;
    }

    public void setPortType(int portType)
    {
        this.portType = portType;
    }

    public String getBroadcast()
    {
        return broadcast;
    }

    public void setBroadcast(String broadcast)
    {
        this.broadcast = broadcast;
    }

    public int getDeviceModel()
    {
        return deviceModel;
    }

    public void setDeviceModel(int deviceModel)
    {
        this.deviceModel = deviceModel;
    }

    public int getEpsonFilter()
    {
        return epsonFilter;
    }

    public void setEpsonFilter(int epsonFilter)
    {
        this.epsonFilter = epsonFilter;
    }

    public int getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType(int deviceType)
    {
        this.deviceType = deviceType;
    }
}
