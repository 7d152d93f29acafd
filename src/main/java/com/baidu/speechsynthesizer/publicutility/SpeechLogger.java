/*
 * Static helpers that write to android.util.Log under one fixed tag, gated by the public static
 * logLevel, which any code may change at run time.
 */
package com.baidu.speechsynthesizer.publicutility;

import android.util.Log;

/**
 * 日志工具。logE、logW 和 logI 在级别 0 及以上打印，logD 在级别 1 及以上；负数关闭日志。
 */
public class SpeechLogger {
    /**
     * MainActivityTest finds log lines by this tag.
     */
    private static final String TAG = "SpeechSynthesizer";
    /**
     * The default of 1 lets debug messages through as well.
     */
    public static int logLevel = 1;

    public static int getLogLevel() {
        return logLevel;
    }

    public static void logD(String message) {
        if (logLevel >= 1) Log.d(TAG, message);
    }

    public static void logI(String message) {
        if (logLevel >= 0) Log.i(TAG, message);
    }

    public static void logW(String message) {
        if (logLevel >= 0) Log.w(TAG, message);
    }

    public static void logE(String message) {
        if (logLevel >= 0) Log.e(TAG, message);
    }
}
