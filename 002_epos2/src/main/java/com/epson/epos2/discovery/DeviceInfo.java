/*
 * Holds one discovery result in plain fields, each with a getter and a setter. The fields start as
 * 0 and empty strings and keep those values until a setter changes them. DiscoveryTest reads every
 * field, and ScannerExample passes getTarget straight to connect.
 */
package com.epson.epos2.discovery;

/**
 * One device that a search found. The library sets the values; the target can be passed to a
 * device object's connect as it is.
 */
public class DeviceInfo
{
    private int deviceType = 0;
    private String target = "";
    private String deviceName = "";
    private String ipAddress = "";
    private String macAddress = "";
    private String bdAddress = "";

    public int getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType(int deviceType)
    {
        this.deviceType = deviceType;
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public String getBdAddress()
    {
        return bdAddress;
    }

    public void setBdAddress(String bdAddress)
    {
        this.bdAddress = bdAddress;
    }
}
