// Stand-in for the ring vendor's SDK (com.yucheng.ycbtsdk), written from the app's call sites; see StandInRing.
package com.yucheng.ycbtsdk.response;

import java.util.HashMap;

/** Data the ring sends on its own (e.g. a measurement's end, dataType 1038). */
public interface BleDeviceToAppDataResponse {
    void onDataResponse(int resultCode, HashMap data);
}
