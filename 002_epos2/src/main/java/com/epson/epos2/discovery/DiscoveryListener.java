package com.epson.epos2.discovery;

/**
 * Receives each device that a search finds.
 */
public interface DiscoveryListener
{
    public void onDiscovery(DeviceInfo deviceInfo);
}
