/*
 * Returns a random UUID stored in a private preferences file. The value is created and committed
 * synchronously on the first call, so later calls, including after a restart, get the same value.
 */
package com.baidu.speechsynthesizer.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备标识
 */
public class DeviceId {
    /**
     * cuid：本次安装的固定标识，首次使用时生成
     */
    public static String getCuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("speechsynthesizer", Context.MODE_PRIVATE);
        String cuid = preferences.getString("cuid", null);
        if (cuid == null) {
            cuid = UUID.randomUUID().toString();
            preferences.edit().putString("cuid", cuid).commit();
        }
        return cuid;
    }
}
