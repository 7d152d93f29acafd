/*
 * Turns a numeric error code into a description, logs it and passes both to the listener as a
 * SpeechError. report expects its callback to be a SpeechSynthesizer, because it casts the
 * callback for the listener call.
 */
package com.baidu.speechsynthesizer.b;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.SpeechSynthesizerListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

/**
 * 错误报告：在调用线程上通知监听器
 */
public class ErrorReporter {
    private SpeechSynthesizerListener listener;

    public ErrorReporter(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * @param callback 出错的合成器
     */
    public void report(RequestCallback callback, int code) {
        String description;
        if (code == 1006) {
            description = "文本编码失败";
        } else if (code == 2001) {
            description = "网络连接失败";
        } else if (code == 2002) {
            description = "服务器响应无效";
        } else if (code == 2998 || code == 2999) {
            description = "HTTP响应无效";
        } else if (code < 1000) {
            description = "HTTP状态码" + code;
        } else {
            // Any other code is read as a server error offset by 4000: 4502 gives server error
            // 502.
            description = "服务器错误" + (code - 4000);
        }
        SpeechLogger.logE("error " + code + ": " + description);
        listener.onError((SpeechSynthesizer) callback, new SpeechError(code, description));
    }
}
