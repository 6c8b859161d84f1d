// Stand-in for the ring vendor's SDK (com.yucheng.ycbtsdk), written from the app's call sites; see StandInRing.
package com.yucheng.ycbtsdk.bean;

/** One ring heard in a scan: the fields the app reads. */
public class ScanDeviceBean {
    public String deviceMac;
    public String deviceName;
    public int deviceRssi;
    public String advMac = "";
    public String version;
    public Integer broadcastProtocol;
    public Integer battery;
    public Integer step;
    public Integer heart;
    public Integer bloodOxygen;
    public Integer sbp;
    public Integer dbp;
    public String temp;
    public Integer calorie;
    public Float sleepTime;
    public String sleepTimeStr;
    public Integer distance;
    public Integer ringNumber;
    public Integer ringColor;
    public Integer imageId;
    public Integer bloodGlucose;
    public Integer uricAcid;
    public String bloodLipid;
}
