package com.baidu.speechsynthesizer.b;

import android.os.Handler;

import java.util.Set;

/**
 * 请求管理类的回调
 */
public interface RequestCallback {
    /**
     * 下一个要请求的分段序号：既未收到也不在请求中
     */
    Integer nextIndex(Set<Integer> pendingIndexes);

    /**
     * 当前会话的 sn
     */
    String getSn();

    /**
     * 调度线程的 handler，消息 1 请求下一个分段
     */
    void setHandler(Handler handler);

    /**
     * 收到一个分段
     */
    void onResponse(Response response);
}
