/*
 * Callback type of the binding, alias and sharing calls; it adds nothing to MiCOCallBack.
 */
package com.belderix.callbacks;

public interface ManageDeviceCallBack extends MiCOCallBack {
}
