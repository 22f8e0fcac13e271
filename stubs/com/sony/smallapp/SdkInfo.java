/*
 * Stand-in for the Small App SDK host: reports the SDK level the host offers. Nothing starts
 * below level 2, so this host reports 3.
 */
package com.sony.smallapp;

public final class SdkInfo {

    public static final class VERSION {
        public static final int API_LEVEL = 3;
    }
}
