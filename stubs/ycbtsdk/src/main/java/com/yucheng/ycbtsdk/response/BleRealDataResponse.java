// Stand-in for the ring vendor's SDK (com.yucheng.ycbtsdk), written from the app's call sites; see StandInRing.
package com.yucheng.ycbtsdk.response;

import java.util.HashMap;

/** Real-time data by dataType. The method name is the stand-in's own (the app only passes a lambda). */
public interface BleRealDataResponse {
    void onRealDataResponse(int dataType, HashMap data);
}
