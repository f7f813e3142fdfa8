package com.belderix.helper;

/** Keeps the cloud's host[:port]; every cloud call of the SDK goes to http:// + that host. */
public class MiCO {
    private static volatile String host;

    public static void init(String host) {
        MiCO.host = host;
    }

    public static String getHost() {
        return host;
    }
}
