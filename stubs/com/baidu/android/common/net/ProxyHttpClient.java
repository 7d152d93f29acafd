/*
 * Stand-in for the network library's HTTP client, which no registry serves: Apache's
 * DefaultHttpClient, connecting directly; its close() shuts its connections down.
 */
package com.baidu.android.common.net;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

public class ProxyHttpClient extends DefaultHttpClient {
    public ProxyHttpClient(Context context, ConnectManager connectManager) {
    }
}
