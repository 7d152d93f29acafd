/*
 * Request parameters are kept in a LinkedHashMap, so they stay in insertion order. The map is
 * preset with cod and aue, and SpeechSynthesizer.setParam writes into this same map.
 */
package com.baidu.speechsynthesizer.a;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 合成参数配置：请求管理类发送的全部参数
 */
public class SynthesizerConfig {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public SynthesizerConfig() {
        params.put("cod", "2"); // utf-8
        params.put("aue", "3"); // mp3
    }

    public Map<String, String> getParams() {
        return params;
    }
}
