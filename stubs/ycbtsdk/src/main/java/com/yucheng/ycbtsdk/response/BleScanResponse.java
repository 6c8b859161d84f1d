// Stand-in for the ring vendor's SDK (com.yucheng.ycbtsdk), written from the app's call sites; see StandInRing.
package com.yucheng.ycbtsdk.response;

import com.yucheng.ycbtsdk.bean.ScanDeviceBean;

public interface BleScanResponse {
    void onScanResponse(int code, ScanDeviceBean bean);
}
