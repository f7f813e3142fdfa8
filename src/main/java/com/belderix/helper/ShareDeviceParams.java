package com.belderix.helper;

/** What addDeviceByVerCode binds a shared device with. */
public class ShareDeviceParams {
    public String bindvercode;
    public int role;
    public String bindingtype;
    public boolean iscallback;
    public String deviceid;
    public String devicepw;
    public int granttimes;
}
