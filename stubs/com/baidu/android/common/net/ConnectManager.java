/*
 * Stand-in for the network library's connection manager, which no registry serves. It is only
 * handed to ProxyHttpClient; the stand-in client connects directly.
 */
package com.baidu.android.common.net;

import android.content.Context;

public class ConnectManager {
    public ConnectManager(Context context) {
    }
}
