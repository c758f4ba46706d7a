/*
 * Immutable pair of a MAC string and an IP string.
 */
package com.example.smartlinklib;

/**
 * Stand-in for the Wi-Fi pairing library's record of one socket that answered a pairing run
 * (see SmartLinkManipulator): its MAC ("AABBCCDDEEFF") and the IP address it got on the Wi-Fi.
 */
public class ModuleInfo {

    private final String mac;
    private final String moduleIP;

    public ModuleInfo(String mac, String moduleIP) {
        this.mac = mac;
        this.moduleIP = moduleIP;
    }

    public String getMac() {
        return mac;
    }

    public String getModuleIP() {
        return moduleIP;
    }
}
