// Stand-in for the ring vendor's SDK (com.yucheng.ycbtsdk), written from the app's call sites; see StandInRing.
package com.yucheng.ycbtsdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.yucheng.ycbtsdk.response.BleConnectResponse;
import com.yucheng.ycbtsdk.response.BleDataResponse;
import com.yucheng.ycbtsdk.response.BleDeviceToAppDataResponse;
import com.yucheng.ycbtsdk.response.BleRealDataResponse;
import com.yucheng.ycbtsdk.response.BleScanResponse;

/**
 * The SDK's static entry: the members the app calls, each handed to the one ring ({@link StandInRing}).
 * Every answer comes later on the main looper, as a device's would.
 *
 * The app registers two app-wide listeners whose method names the tree doesn't show; the stand-in names them
 * {@link #appRegisterConnectCallBack} (every connection code) and {@link #appRegisterDeviceToAppCallBack}
 * (data the ring sends on its own, e.g. a measurement's end), after the app's {@link #appRegisterRealDataCallBack}.
 */
public final class YCBTClient {
    private YCBTClient() {
    }

    public static void initClient(Context context, boolean debug) {
        // The context and debug flag are ignored; the only set-up is loading ring data from the
        // ring.data system property when none is loaded yet.
        StandInRing.init();
    }

    public static void appRegisterConnectCallBack(BleConnectResponse callback) {
        StandInRing.connectListener = callback;
    }

    public static void appRegisterDeviceToAppCallBack(BleDeviceToAppDataResponse callback) {
        StandInRing.deviceToAppListener = callback;
    }

    public static void appRegisterRealDataCallBack(BleRealDataResponse callback) {
        StandInRing.realDataListener = callback;
    }

    // ── scan and connection ──

    public static void startScanBle(BleScanResponse callback, int seconds) {
        StandInRing.startScan(callback);
    }

    public static void stopScanBle() {
        StandInRing.stopScan();
    }

    public static void connectBleDevice(BluetoothDevice device, BleConnectResponse callback) {
        // Only the device's address is used; no Bluetooth link is opened, and StandInRing plays
        // the connection codes that follow.
        StandInRing.connect(device.getAddress(), callback);
    }

    public static void disconnectBle() {
        StandInRing.disconnect();
    }

    public static int connectState() {
        return StandInRing.state;
    }

    public static String getBindDeviceMac() {
        return StandInRing.boundMac;
    }

    public static boolean isSupportFunction(String key) {
        return StandInRing.supports(key);
    }

    // ── reads ──

    public static void getDeviceInfo(BleDataResponse callback) {
        StandInRing.deviceInfo(callback);
    }

    public static void getDeviceUserConfig(BleDataResponse callback) {
        StandInRing.userConfig(callback);
    }

    public static void getBloodPressureCalibrationValue(BleDataResponse callback) {
        StandInRing.bloodPressureCalibration(callback);
    }

    public static void getNowStep(BleDataResponse callback) {
        StandInRing.nowStep(callback);
    }

    public static void healthHistoryData(int dataType, BleDataResponse callback) {
        StandInRing.history(dataType, callback);
    }

    public static void deleteHealthHistoryData(int dataType, BleDataResponse callback) {
        StandInRing.deleteHistory(dataType, callback);
    }

    // ── settings and calibrations (kept by the ring, shown by getDeviceUserConfig) ──

    public static void settingUserInfo(int height, int weight, int sex, int age, BleDataResponse callback) {
        StandInRing.setting(callback, "settingUserInfo", height, weight, sex, age);
    }

    public static void settingSkin(int skinColor, BleDataResponse callback) {
        StandInRing.setting(callback, "settingSkin", skinColor);
    }

    public static void settingUnit(int distance, int weight, int temperature, int timeFormat, int bloodSugar,
                                   int uricAcid, BleDataResponse callback) {
        StandInRing.setting(callback, "settingUnit", distance, weight, temperature, timeFormat, bloodSugar, uricAcid);
    }

    public static void settingHandWear(int leftOrRight, BleDataResponse callback) {
        StandInRing.setting(callback, "settingHandWear", leftOrRight);
    }

    public static void settingGoal(int goalType, int target, int hour, int minute, BleDataResponse callback) {
        StandInRing.setting(callback, "settingGoal." + goalType, goalType, target, hour, minute);
    }

    public static void settingHeartMonitor(int mode, int intervalTime, BleDataResponse callback) {
        StandInRing.setting(callback, "settingHeartMonitor", mode, intervalTime);
    }

    public static void appBloodCalibration(int sbp, int dbp, BleDataResponse callback) {
        StandInRing.setting(callback, "appBloodCalibration", sbp, dbp);
    }

    public static void appBloodSugarCalibration(int intPart, int decPart, int calType, BleDataResponse callback) {
        StandInRing.setting(callback, "appBloodSugarCalibration." + calType, intPart, decPart, calType);
    }

    public static void appLipidCalibration(int unit, int intPart, int decPart, BleDataResponse callback) {
        StandInRing.setting(callback, "appLipidCalibration", unit, intPart, decPart);
    }

    public static void appUricAcidCalibration(int unit, int value, BleDataResponse callback) {
        StandInRing.setting(callback, "appUricAcidCalibration", unit, value);
    }

    // ── measurements, ECG, sport, real-time reports ──

    public static void appStartMeasurement(int action, int type, BleDataResponse callback) {
        StandInRing.measurement(action, type, callback);
    }

    public static void appEcgTestStart(BleDataResponse callback) {
        StandInRing.ecg(true, callback);
    }

    public static void appEcgTestEnd(BleDataResponse callback) {
        StandInRing.ecg(false, callback);
    }

    public static void appRunMode(int sportSwitch, int sportType, BleDataResponse callback) {
        StandInRing.runMode(sportSwitch, sportType, callback);
    }

    public static void appRealDataReport(int type, int open, int protocol, BleDataResponse callback) {
        // This is recorded and answered with code 0 while the link is up, but it starts no report
        // stream; real-time packets come only from measurements, ECG, sport, activity or
        // sendRealData.
        StandInRing.command(callback, "appRealDataReport", type, open, protocol);
    }

    public static void appRealSportFromDevice(int enable, BleDataResponse callback) {
        StandInRing.activity(enable, callback);
    }

    // ── power ──

    public static void appShutDown(int type, BleDataResponse callback) {
        StandInRing.power(callback, false, type);
    }

    public static void settingRestoreFactory(BleDataResponse callback) {
        StandInRing.power(callback, true);
    }
}
