/*
 * Application-wide helpers: reading a network hardware address and turning launch-at-boot on or
 * off.
 */
package com.fenvivan.ott_play;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class OTTApplication extends Application {
    public String getMAC() {
        try {
            // Returns the first interface with a 6-byte hardware address, as six upper-case hex
            // pairs separated by colons. It returns an empty string when there is no such
            // interface or the list cannot be read.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] m = ni.getHardwareAddress();
                if (m != null && m.length == 6) return String.format("%02X:%02X:%02X:%02X:%02X:%02X", m[0], m[1], m[2], m[3], m[4], m[5]);
            }
        } catch (SocketException e) {
            // no interfaces to read
        }
        return "";
    }

    public void controlAutostart(boolean enable) {
        // Enabling or disabling the BootReceiver component decides whether the app starts at boot.
        // DONT_KILL_APP keeps the running app alive while the setting changes.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, BootReceiver.class),
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
