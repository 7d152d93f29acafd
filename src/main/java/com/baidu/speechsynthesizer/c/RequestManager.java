/*
 * Splits speech synthesis into numbered HTTP requests and gathers their results through a single
 * dispatcher thread. requestNext starts that thread on its first call; once its looper is ready it
 * creates the shared handler, hands it to the callback and dispatches the first request. Each
 * dispatch asks the callback for the next index, builds a form body and starts a RequestThread,
 * which reports back to the same handler with code 2 (parsed response) or code 3 (error code and
 * index). pendingIndexes and requestThreads record what is in flight. reset aborts every recorded
 * thread and empties both collections.
 */
package com.baidu.speechsynthesizer.c;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.a.SynthesizerConfig;
import com.baidu.speechsynthesizer.b.ErrorReporter;
import com.baidu.speechsynthesizer.b.RequestCallback;
import com.baidu.speechsynthesizer.b.Response;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.DeviceId;
import com.baidu.speechsynthesizer.utility.TokenManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求管理类，管理网络请求的线程
 */
public class RequestManager {
    private Context context;
    private RequestCallback callback;
    /**
     * 正在请求的请求thread
     */
    private ArrayList<RequestThread> requestThreads;
    private DispatcherThread dispatcherThread;
    private Handler handler;
    private SynthesizerConfig config;
    /**
     * Indexes sent but not yet answered successfully; the callback reads this set to choose the
     * next index, and a TreeSet keeps it ordered.
     */
    private Set<Integer> pendingIndexes;
    private String text;
    private ErrorReporter errorReporter;

    public RequestManager(Context context, SynthesizerConfig config, RequestCallback callback, ErrorReporter errorReporter) {
        this.context = context;
        this.config = config;
        this.callback = callback;
        this.errorReporter = errorReporter;
        // On the first call the collections are still null, so reset only creates them and aborts
        // nothing.
        this.reset();
    }

    @SuppressLint("NewApi")
    public void reset() {
        this.text = "";
        if (pendingIndexes == null) {
            pendingIndexes = new TreeSet<>();
        } else {
            this.pendingIndexes.clear();
        }
        if (requestThreads == null) {
            this.requestThreads = new ArrayList<>();
        } else {
            abortAll();
            this.requestThreads.clear();
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The first call only starts the dispatcher, and its onLooperPrepared sends the first
     * dispatch. Later calls post message 1 to the handler that thread created.
     */
    public void requestNext() {
        if (dispatcherThread == null) {
            dispatcherThread = new DispatcherThread("RequestDispatcherThread");
            dispatcherThread.start();
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    public void abortAll() {
        for (RequestThread thread : requestThreads) {
            thread.abort();
        }
    }

    /**
     * Returns null when the text cannot be encoded or the form entity cannot be built; the
     * dispatcher then starts no thread for that index.
     */
    private HttpEntity buildRequestEntity(int index, String sn) {
        HttpEntity answer = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sn", sn));
        params.add(new BasicNameValuePair("idx", String.valueOf(index)));
        String textEncoding;
        // The config must hold a "cod" entry, otherwise equals is called on null. "0" selects
        // gb18030, "1" selects big5, and any other value selects utf-8; the same charset is used
        // for the form body.
        String cod = config.getParams().get("cod");
        if (cod.equals("0")) {
            textEncoding = "gb18030";
        } else if (cod.equals("1")) {
            textEncoding = "big5";
        } else {
            textEncoding = "utf-8";
        }
        // Only index 1 carries the text, client identity and config parameters. Every later index
        // sends just sn and idx, so the server must tie those requests to the first one through
        // sn.
        if (index == 1) {
            try {
                params.add(new BasicNameValuePair("tex", URLEncoder.encode(text, textEncoding)));
            } catch (UnsupportedEncodingException e) {
                // Error 1006 goes to the callback, and the null entity means no request is made.
                errorReporter.report(callback, 1006);
                e.printStackTrace();
                return answer;
            }
            params.add(new BasicNameValuePair("ctp", "10"));
            params.add(new BasicNameValuePair("cuid", DeviceId.getCuid(context)));
            params.add(new BasicNameValuePair("ver", "A1.1.2-15081+"));
            params.addAll(buildParams(config.getParams()));
        }
        StringBuffer buffer = new StringBuffer();
        // The parameter dump is only built at log level 1 or above; otherwise an empty buffer is
        // logged.
        if (SpeechLogger.getLogLevel() >= 1) {
            for (NameValuePair param : params) {
                // the access token is not written to the log
                buffer.append(param.getName()).append("=")
                        .append("tok".equals(param.getName()) ? "***" : param.getValue()).append(",");
            }
        }
        SpeechLogger.logI("request params: " + buffer);
        try {
            answer = new UrlEncodedFormEntity(params, textEncoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * When the config has no "pdt" key, a "tok" entry from TokenManager comes first. Every config
     * entry follows it, including "cod".
     */
    private List<NameValuePair> buildParams(Map<String, String> paramMap) {
        List<NameValuePair> answer = new ArrayList<NameValuePair>();
        if (!paramMap.containsKey("pdt")) {
            String token = TokenManager.getInstance(context).getToken();
            answer.add(new BasicNameValuePair("tok", token));
        }
        for (String key : paramMap.keySet()) {
            answer.add(new BasicNameValuePair(key, paramMap.get(key)));
        }
        return answer;
    }

    /**
     * Looper thread whose handler runs all dispatch and result handling in order, one message at a
     * time.
     */
    private class DispatcherThread extends HandlerThread {

        public DispatcherThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The handler understands three codes: 1 starts the next request, 2 is a parsed
            // response and 3 is a transport or parse failure from a RequestThread.
            handler = new Handler(getLooper()) {
                @SuppressLint("NewApi")
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            // The index is recorded as pending only after its thread has started,
                            // and only when an entity was built.
                            Integer index = callback.nextIndex(pendingIndexes);
                            HttpEntity entity = buildRequestEntity(index, callback.getSn());
                            if (entity != null) {
                                RequestThread thread =
                                        new RequestThread(context, index, entity, handler);
                                thread.start();
                                requestThreads.add(thread);
                                pendingIndexes.add(index);
                            }
                            break;
                        case 2:
                            Response response = (Response) msg.obj;
                            if (response.errNo != 0) { //server returned err_no != 0
                                // Server errors are offset by 4000, so err_no 501 is reported as
                                // 4501. The index stays in pendingIndexes.
                                errorReporter.report(callback, response.errNo + 4000);
                                SpeechLogger.logI("get response, err_no: " + response.errNo
                                        + ", error_msg: " + response.errMsg);
                            } else {
                                // The server's idx can be negative. The absolute value matches the
                                // pending entry, so idx -3 clears index 3.
                                pendingIndexes.remove(Math.abs(response.idx));
                                callback.onResponse(response);
                                SpeechLogger.logI("get response, sn: " + response.sn
                                        + ", idx: " + response.idx
                                        + ", err_no: " + response.errNo
                                        + ", progress: " + response.percent);
                            }
                            break;
                        case 3:
                            // msg.obj is the Integer index and arg1 is the code from
                            // RequestThread.doRequest, such as an HTTP status or 2001.
                            pendingIndexes.remove(msg.obj);
                            errorReporter.report(callback, msg.arg1);
                            break;
                        default:
                            break;
                    }
                }

            };
            // The callback gets the handler before the first dispatch, so it can post further
            // messages to this thread.
            callback.setHandler(handler);
            //now prepare okay, dispatch here
            handler.sendEmptyMessage(1);
        }
    }

}
