// Stand-in for the ring vendor's SDK (com.yucheng.ycbtsdk), written from the app's call sites; see StandInRing.
package com.yucheng.ycbtsdk.response;

/**
 * Connection codes: 1 TimeOut, 2 NotOpen, 3 Disconnect, 4 Disconnecting, 5 Connecting, 6 Connected,
 * 7 ServiceDiscovered, 8 NotifyReady, 9 WriteReady, 10 ReadWriteOK.
 */
public interface BleConnectResponse {
    void onConnectResponse(int code);
}
