package com.zenritor.network.sdk.util;

/**
 * Grades the measured values as 优 (good), 良 (fair) or 差 (poor).
 */
public class ScoreJudge {
    public static final String GOOD = "优";
    public static final String FAIR = "良";
    public static final String POOR = "差";

    /** Loss in percent: none is good, up to 20 (one of five pings) fair. */
    public static String getPkgLossJudge(float packageLoss) {
        return packageLoss <= 0 ? GOOD : packageLoss <= 20 ? FAIR : POOR;
    }

    /** Delay in ms: up to 20 good, up to 50 fair; -1 (no reply) is poor. */
    public static String getPingDelayJudge(float pingDelay) {
        return pingDelay < 0 ? POOR : pingDelay <= 20 ? GOOD : pingDelay <= 50 ? FAIR : POOR;
    }

    /** Level in dBm: -65 or stronger good, down to -75 fair. */
    public static String getFieldStrengthJudge(int fieldStrength) {
        return fieldStrength >= -65 ? GOOD : fieldStrength >= -75 ? FAIR : POOR;
    }

    /** Number of interfering signals: none good, up to 2 fair. */
    public static String getInterfereJudge(int interference) {
        return interference <= 0 ? GOOD : interference <= 2 ? FAIR : POOR;
    }
}
