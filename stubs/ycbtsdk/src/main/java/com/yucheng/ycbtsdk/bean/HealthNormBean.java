// Stand-in for the ring vendor's SDK (com.yucheng.ycbtsdk), written from the app's call sites; see StandInRing.
package com.yucheng.ycbtsdk.bean;

/** Used by the app as a type only. */
public class HealthNormBean {
}
