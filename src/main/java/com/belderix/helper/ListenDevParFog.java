package com.belderix.helper;

/** What startListenDevice connects with. With no topicFilters the device's status topic is taken. */
public class ListenDevParFog {
    public String host;
    public String port;
    public String deviceid;
    public String userName;
    public String passWord;
    public String clientID;
    public boolean isencrypt;
    public String[] topicFilters;
    public int mqtttype;
}
