// Stand-in for the ring vendor's SDK (com.yucheng.ycbtsdk), written from the app's call sites; see StandInRing.
package com.yucheng.ycbtsdk.response;

import java.util.HashMap;

/** Answer to one command: code 0 (and ratio 0) is success; data may be null. */
public interface BleDataResponse {
    void onDataResponse(int code, float ratio, HashMap data);
}
