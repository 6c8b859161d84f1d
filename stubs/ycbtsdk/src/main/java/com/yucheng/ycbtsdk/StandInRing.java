// Stand-in for the ring vendor's SDK (com.yucheng.ycbtsdk), written from the app's call sites; not the vendor's code.
package com.yucheng.ycbtsdk;

import android.os.Handler;
import android.os.Looper;

import com.yucheng.ycbtsdk.bean.ScanDeviceBean;
import com.yucheng.ycbtsdk.response.BleConnectResponse;
import com.yucheng.ycbtsdk.response.BleDataResponse;
import com.yucheng.ycbtsdk.response.BleDeviceToAppDataResponse;
import com.yucheng.ycbtsdk.response.BleRealDataResponse;
import com.yucheng.ycbtsdk.response.BleScanResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one ring that the SDK stand-in plays. All it knows of the ring comes from the tester's data: a JSON file
 * named by the system property {@code ring.data} (read at {@code YCBTClient.initClient} or the first scan or
 * connect, when nothing was loaded before), or {@link #load(File)} / {@link #load(String)} called by a run or a
 * test. Without data there is no ring: scans hear nothing and connecting times out.
 *
 * <pre>
 * {
 *   "name": "Ring", "mac": "C0:11:22:33:44:55", "rssi": -60, "battery": 80,   scan answer; rssi defaults to -60
 *   "deviceInfo": {"version": "1.0.2", "hardwareVersion": "H1", "model": "R1", "serialNumber": "S1", "deviceId": 7},
 *                                    getDeviceInfo answers {"data": deviceInfo + "deviceBatteryValue": battery}
 *   "functions": ["isHasHeartRate", ...]        isSupportFunction(key) is true for these keys only
 *   "history": {"1286": [record, ...], ...}     healthHistoryData(type) answers {"data": [records]}
 *   "measurements": {"0": frame, ...}           by appStartMeasurement type (0 heart rate, 1 BP, 2 SpO2, ...)
 *   "measurementMs": 1000                       how long a measurement takes (default STEP_MS)
 *   "wear": {"EcgStatus": 0, "PPGStatus": 0}    sent as real-time dataType 788 when a measurement or ECG starts
 *   "ecg": [frame, ...]                         streamed after appEcgTestStart until appEcgTestEnd
 *   "sport": [frame, ...]                       streamed while appRunMode runs (1 start, 4 resume; 2 pause, 0 stop)
 *   "activity": [frame, ...]                    streamed after appRealSportFromDevice(1)
 *   "nowStep": {"nowStep": 1200, ...}           getNowStep answer
 *   "settings": {"appBloodCalibration": [120, 80]}   the ring's settings at start (see below)
 * }
 * </pre>
 * A frame is one real-time packet: its "dataType" (default 0) is the callback's dataType, the rest its map, with
 * the keys the app reads (e.g. {"dataType": 1546, "heartValue": 72}; 1541 {"data": [samples]} for ECG, 1549 for
 * sport, 1536 for activity totals). Streamed frames go one every {@link #STEP_MS}; a stream ends with its list.
 * Any string "now", "now-90m", "now-2h", "now-3d" (also s) becomes epoch milliseconds at load, so history keeps
 * within the app's 10-day window.
 *
 * The ring: it answers every command with code 0 while the link is up (ReadWriteOK, 10) and nothing while it is
 * down. Connecting to its MAC reports 5..10 to the connect callback and to the app-wide listener; any other MAC,
 * or the ring out of range, reports 5 then 1 (TimeOut). disconnectBle reports 4 then 3. A measurement with a frame
 * for its type sends that frame after measurementMs, then the device-to-app end {"dataType": 1038, "datas": [type, 1]};
 * without one the end says failed (result 2). deleteHealthHistoryData empties the history type it deletes.
 * Settings and calibrations are kept under the command's name (settingGoal and appBloodSugarCalibration by
 * "name.type") as their int arguments; getDeviceUserConfig answers them all, getBloodPressureCalibrationValue
 * {"bloodSBP", "bloodDBP"}. appShutDown (restart) drops the link after STEP_MS; settingRestoreFactory also erases
 * history and settings. Every answer and packet is posted to the main looper, as a device's would arrive.
 */
public final class StandInRing {
    /** Spacing of the ring's own packets (measurement result, streams) and of the link drop after a restart. */
    public static final long STEP_MS = 1000;

    private static final Pattern NOW = Pattern.compile("now(?:-(\\d+)([smhd]))?");
    /** Delete code → the history type it empties (Health_DeleteX pairs with Health_HistoryX). */
    private static final Map<Integer, Integer> DELETES = Map.of(1344, 1282, 1345, 1284, 1346, 1286, 1347, 1288,
            1348, 1289, 1349, 1306, 1355, 1325, 1356, 1327, 1358, 1331);
    private static final Object SCAN = new Object();
    private static final Object MEASURE = new Object();
    private static final Object ECG = new Object();
    private static final Object SPORT = new Object();
    private static final Object ACTIVITY = new Object();

    static volatile BleConnectResponse connectListener;
    static volatile BleDeviceToAppDataResponse deviceToAppListener;
    static volatile BleRealDataResponse realDataListener;
    static volatile int state = 3;
    static volatile String boundMac;

    private static volatile Map<String, Object> data;
    private static Map<Integer, List<Object>> history = new HashMap<>();
    private static Map<String, Object> settings = new HashMap<>();
    private static final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private static BleConnectResponse connectCallback;
    private static volatile boolean inRange = true;
    private static int sportNext;
    private static Handler handler;

    private StandInRing() {
    }

    // ── for testers ──

    /** Plays the ring of this data file from now on; the link is down, the ring in range, nothing sent yet. */
    public static void load(File file) {
        try {
            load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("ring data " + file, e);
        }
    }

    /** As {@link #load(File)}, from the JSON text. */
    @SuppressWarnings("unchecked")
    public static synchronized void load(String json) {
        try {
            data = (Map<String, Object>) plain(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("ring data: " + e.getMessage(), e);
        }
        history = new HashMap<>();
        for (Map.Entry<String, Object> e : map(data.get("history")).entrySet()) {
            history.put(Integer.valueOf(e.getKey()), new ArrayList<>(list(e.getValue())));
        }
        settings = new HashMap<>(map(data.get("settings")));
        sent.clear();
        inRange = true;
        state = 3;
        boundMac = null;
        connectCallback = null;
        sportNext = 0;
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    /** Out of range, the ring is not heard in scans and connecting to it times out. */
    public static void setInRange(boolean value) {
        inRange = value;
    }

    /** The link drops (code 3), as when the ring goes out of range or its battery dies. */
    public static void dropConnection() {
        if (state == 10) linkDown(false);
    }

    /** Sends one real-time packet, e.g. (788, {"EcgStatus": 1, "PPGStatus": 1}) for a ring taken off. */
    public static void sendRealData(int dataType, Map<String, ?> packet) {
        post(null, 0, () -> realData(dataType, packet));
    }

    /** The commands the app sent since the last load, e.g. "settingHandWear(1)", "appRunMode(1,1)". */
    public static List<String> sent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    // ── the SDK's side (YCBTClient) ──

    static synchronized void init() {
        String path = System.getProperty("ring.data");
        if (data == null && path != null && !path.isEmpty()) load(new File(path));
    }

    static boolean supports(String key) {
        init();
        return list(ring().get("functions")).contains(key);
    }

    static void startScan(BleScanResponse callback) {
        init();
        Map<String, Object> ring = ring();
        if (!inRange || !(ring.get("mac") instanceof String)) return;
        ScanDeviceBean bean = new ScanDeviceBean();
        bean.deviceName = string(ring.get("name"));
        bean.deviceMac = (String) ring.get("mac");
        bean.advMac = bean.deviceMac;
        Integer rssi = integer(ring.get("rssi"));
        bean.deviceRssi = rssi != null ? rssi : -60;
        bean.battery = integer(ring.get("battery"));
        bean.version = string(map(ring.get("deviceInfo")).get("version"));
        post(SCAN, 0, () -> callback.onScanResponse(0, bean));
    }

    static void stopScan() {
        handler().removeCallbacksAndMessages(SCAN);
    }

    static void connect(String mac, BleConnectResponse callback) {
        init();
        connectCallback = callback;
        post(null, 0, () -> code(5));
        if (!inRange || !mac.equalsIgnoreCase(string(ring().get("mac")))) {
            post(null, STEP_MS, () -> code(1));
            return;
        }
        post(null, 0, () -> {
            boundMac = mac;
            for (int c = 6; c <= 10; c++) code(c);
        });
    }

    static void disconnect() {
        linkDown(true);
    }

    static void deviceInfo(BleDataResponse callback) {
        Map<String, Object> info = new HashMap<>(map(ring().get("deviceInfo")));
        if (ring().get("battery") != null) info.putIfAbsent("deviceBatteryValue", ring().get("battery"));
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("data", new HashMap<>(info));
        record("getDeviceInfo");
        answer(callback, answer);
    }

    static void userConfig(BleDataResponse callback) {
        record("getDeviceUserConfig");
        answer(callback, new HashMap<>(settings));
    }

    static void bloodPressureCalibration(BleDataResponse callback) {
        List<Object> values = list(settings.get("appBloodCalibration"));
        HashMap<String, Object> answer = new HashMap<>();
        if (values.size() == 2) {
            answer.put("bloodSBP", values.get(0));
            answer.put("bloodDBP", values.get(1));
        }
        record("getBloodPressureCalibrationValue");
        answer(callback, answer);
    }

    static void nowStep(BleDataResponse callback) {
        record("getNowStep");
        answer(callback, new HashMap<>(map(ring().get("nowStep"))));
    }

    static void history(int dataType, BleDataResponse callback) {
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("data", new ArrayList<>(history.getOrDefault(dataType, List.of())));
        record("healthHistoryData", dataType);
        answer(callback, answer);
    }

    static void deleteHistory(int dataType, BleDataResponse callback) {
        if (command(callback, "deleteHealthHistoryData", dataType) && DELETES.containsKey(dataType)) {
            history.remove(DELETES.get(dataType));
        }
    }

    static void setting(BleDataResponse callback, String key, int... args) {
        List<Object> values = new ArrayList<>();
        for (int a : args) values.add(a);
        int dot = key.indexOf('.');
        if (command(callback, dot < 0 ? key : key.substring(0, dot), values.toArray())) settings.put(key, values);
    }

    static void measurement(int action, int type, BleDataResponse callback) {
        if (!command(callback, "appStartMeasurement", action, type)) return;
        handler().removeCallbacksAndMessages(MEASURE);
        if (action != 1) return;
        sendWear(MEASURE);
        Object frame = map(ring().get("measurements")).get(String.valueOf(type));
        Integer ms = integer(ring().get("measurementMs"));
        long after = ms != null ? ms : STEP_MS;
        if (frame != null) post(MEASURE, after, () -> realData(frame));
        byte result = (byte) (frame != null ? 1 : 2);
        post(MEASURE, after, () -> {
            HashMap<String, Object> end = new HashMap<>();
            end.put("dataType", 1038);
            end.put("datas", new byte[] {(byte) type, result});
            BleDeviceToAppDataResponse listener = deviceToAppListener;
            if (listener != null) listener.onDataResponse(0, end);
        });
    }

    static void ecg(boolean start, BleDataResponse callback) {
        if (!command(callback, start ? "appEcgTestStart" : "appEcgTestEnd")) return;
        handler().removeCallbacksAndMessages(ECG);
        if (!start) return;
        sendWear(ECG);
        stream(ECG, list(ring().get("ecg")), 0);
    }

    static void runMode(int sportSwitch, int sportType, BleDataResponse callback) {
        if (!command(callback, "appRunMode", sportSwitch, sportType)) return;
        if (sportSwitch == 1) sportNext = 0;
        if (sportSwitch == 0 || sportSwitch == 1 || sportSwitch == 2 || sportSwitch == 4) {
            handler().removeCallbacksAndMessages(SPORT);
        }
        if (sportSwitch == 1 || sportSwitch == 4) stream(SPORT, list(ring().get("sport")), sportNext);
    }

    static void activity(int enable, BleDataResponse callback) {
        if (!command(callback, "appRealSportFromDevice", enable)) return;
        handler().removeCallbacksAndMessages(ACTIVITY);
        if (enable == 1) stream(ACTIVITY, list(ring().get("activity")), 0);
    }

    static void power(BleDataResponse callback, boolean factory, Object... args) {
        if (!command(callback, factory ? "settingRestoreFactory" : "appShutDown", args)) return;
        if (factory) {
            history.clear();
            settings.clear();
            boundMac = null;
        }
        post(null, STEP_MS, () -> linkDown(false));
    }

    /** Records the command; answers code 0 while the link is up. Returns whether it was answered. */
    static boolean command(BleDataResponse callback, String name, Object... args) {
        record(name, args);
        return answer(callback, null);
    }

    // ── inside ──

    private static boolean answer(BleDataResponse callback, HashMap<String, Object> map) {
        if (state != 10) return false;
        post(null, 0, () -> callback.onDataResponse(0, 0f, map));
        return true;
    }

    private static void record(String name, Object... args) {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) text.append(i > 0 ? "," : "").append(args[i]);
        sent.add(text.append(')').toString());
    }

    private static void code(int code) {
        state = code;
        BleConnectResponse one = connectCallback;
        BleConnectResponse all = connectListener;
        if (one != null) one.onConnectResponse(code);
        if (all != null) all.onConnectResponse(code);
    }

    /** Pending answers and streams end with the link. */
    private static void linkDown(boolean byApp) {
        handler().removeCallbacksAndMessages(null);
        if (byApp) post(null, 0, () -> code(4));
        post(null, 0, () -> code(3));
    }

    private static void sendWear(Object token) {
        Object wear = ring().get("wear");
        if (wear != null) post(token, 0, () -> realData(788, map(wear)));
    }

    private static void stream(Object token, List<Object> frames, int from) {
        for (int i = from; i < frames.size(); i++) {
            Object frame = frames.get(i);
            int next = i + 1;
            post(token, STEP_MS * (i - from + 1), () -> {
                if (token == SPORT) sportNext = next;
                realData(frame);
            });
        }
    }

    private static void realData(Object frame) {
        HashMap<String, Object> packet = new HashMap<>(map(frame));
        Integer dataType = integer(packet.remove("dataType"));
        realData(dataType != null ? dataType : 0, packet);
    }

    private static void realData(int dataType, Map<String, ?> packet) {
        BleRealDataResponse listener = realDataListener;
        if (listener != null) listener.onRealDataResponse(dataType, new HashMap<>(packet));
    }

    private static void post(Object token, long delayMs, Runnable action) {
        handler().postDelayed(action, token, delayMs);
    }

    private static synchronized Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) handler = new Handler(main);
        return handler;
    }

    private static Map<String, Object> ring() {
        Map<String, Object> ring = data;
        return ring != null ? ring : Map.of();
    }

    /** JSON to HashMap / ArrayList / String / Number / Boolean; "now-…" strings to epoch milliseconds. */
    private static Object plain(Object value) {
        if (value instanceof JSONObject object) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray array) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.opt(i)));
            return list;
        }
        if (value instanceof String text) {
            Matcher now = NOW.matcher(text);
            if (!now.matches()) return text;
            if (now.group(1) == null) return System.currentTimeMillis();
            long unit = switch (now.group(2)) {
                case "s" -> 1000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                default -> 86_400_000L;
            };
            return System.currentTimeMillis() - Long.parseLong(now.group(1)) * unit;
        }
        return value == JSONObject.NULL ? null : value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : List.of();
    }

    private static String string(Object value) {
        return value instanceof String ? (String) value : null;
    }

    private static Integer integer(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : null;
    }
}
