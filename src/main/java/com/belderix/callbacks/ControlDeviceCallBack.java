package com.belderix.callbacks;

public interface ControlDeviceCallBack extends MiCOCallBack {
    /** A message from a device that is listened to; only listeners override it. */
    default void onDeviceStatusReceived(int code, String message) {
    }
}
