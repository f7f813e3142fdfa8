package com.belderix.callbacks;

import org.json.JSONArray;

public interface SearchDeviceCallBack extends MiCOCallBack {
    /** Every device found so far; only the search itself overrides it. */
    default void onDevicesFind(JSONArray devices) {
    }
}
