/*
 * Callback type of the EasyLink calls; it adds nothing to MiCOCallBack.
 */
package com.belderix.callbacks;

public interface EasyLinkCallBack extends MiCOCallBack {
}
