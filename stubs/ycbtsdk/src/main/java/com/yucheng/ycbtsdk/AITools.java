// Stand-in for the ring vendor's SDK (com.yucheng.ycbtsdk), written from the app's call sites; see StandInRing.
package com.yucheng.ycbtsdk;

/**
 * The ECG helper the app calls. The stand-in has no AI model: the set-up and feed calls do nothing,
 * and makeValue scales a raw sample as the app's own report path does (raw / 0.007).
 */
public class AITools {
    private static final AITools INSTANCE = new AITools();

    public static AITools getInstance() {
        return INSTANCE;
    }

    public void init() {
    }

    public void initAIData() {
    }

    public void initHeart(int value, boolean flag) {
    }

    public void parsonAIData(int sample) {
    }

    public int makeValue(int raw) {
        return (int) (raw / 0.007f);
    }
}
