/*
 * Runs one synthesis HTTP POST on its own thread and reports the outcome to the dispatcher's
 * handler. doRequest sends the request and reduces the reply to a status code. A body sent as
 * application/json goes through parseJson; any other body is split by parseMultipart into a JSON
 * header and audio bytes. run turns the code into message 2 carrying the Response, message 3
 * carrying the code and index, or no message after abort. abort sets a flag before cancelling the
 * POST so that the resulting I/O failure is recognised and stays silent.
 */
package com.baidu.speechsynthesizer.c;

import android.content.Context;
import android.os.Handler;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.speechsynthesizer.b.Response;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.ByteArrays;
import com.baidu.speechsynthesizer.utility.ServerUrls;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求线程，将服务器的响应发送给调度线程的handler
 */

public class RequestThread extends Thread {
    private Handler handler;
    private Response response;
    private Context context;
    private HttpPost request;
    /**
     * The request index, returned with message 3 so the manager can drop it from its pending set.
     */
    private Integer index;
    /**
     * Set by abort from another thread and read in doRequest's IOException handler.
     */
    private boolean aborted;
    /**
     * 服务器给出的响应原文
     */
    private String rawResponse = "no response";

    public RequestThread(Context context, Integer index, HttpEntity entity, Handler handler) {
        this.context = context;
        this.index = index;
        // Every request posts to the same synthesis URL; the index and text travel only in the
        // entity.
        this.request = new HttpPost(ServerUrls.synthesisUrl);
        this.request.setEntity(entity);
        this.handler = handler;
    }

    @Override
    public void run() {
        // -1 means aborted, 0 means response holds a parsed result, and any other value is an
        // error code.
        int result = doRequest();
        if (result == -1) {
            // aborted, nothing to report
        } else if (result == 0) {
            SpeechLogger.logD("request success!");
            sendMessage(2, response);
        } else {
            SpeechLogger.logE("request failed!");
            // arg1 carries the error code and obj the index, matching case 3 of the manager's
            // handler.
            sendMessageWithArg(3, result, index);
        }
    }

    /**
     * Codes returned: 2998 when there is no status line, 2999 when the content type is missing,
     * 2002 when the body cannot be parsed or a success lacks audio, and 2001 on protocol or I/O
     * errors. Any non-200 status is returned as is, for example 503. A new client is built per
     * call and closed in finally.
     */
    private int doRequest() {
        ConnectManager connectManager = new ConnectManager(context);
        ProxyHttpClient client = new ProxyHttpClient(context, connectManager);
        try {
            HttpResponse res = client.execute(request);
            StatusLine status = res.getStatusLine();
            if (status == null) {
                SpeechLogger.logE("getStatusLine null");
                return 2998;
            }
            int statusCode = status.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity httpEntity = res.getEntity();
                Header header = httpEntity.getContentType();
                if (header == null) {
                    SpeechLogger.logE("getContentType null");
                    return 2999;
                } else {
                    // The header value must equal "application/json" exactly. A value carrying a
                    // charset parameter takes the multipart path.
                    if (header.getValue().equals("application/json")) {
                        response = parseJson(EntityUtils.toString(httpEntity, "utf-8"));
                    } else {
                        // "--" is prepended to this boundary inside parseMultipart to form the
                        // separator that is searched for.
                        response = parseMultipart(
                                EntityUtils.toByteArray(httpEntity), "--BD**TTS++LIB");
                    }
                    if (response == null) {
                        SpeechLogger.logE("get bad response: " + rawResponse);
                        return 2002;
                    } else {
                        // A JSON-only success has no audio and is rejected here. A non-zero err_no
                        // without audio is returned as 0 and then reported by the manager as
                        // err_no plus 4000.
                        if (response.errNo == 0 && response.audio == null) {
                            SpeechLogger
                                    .logE("get bad response, please check server response");
                            return 2002;
                        }
                        return 0;
                    }
                }
            } else {
                return statusCode;
            }
        } catch (ClientProtocolException e) {
            return 2001;
        } catch (IOException e) {
            // Aborting the POST makes execute throw, and the flag set beforehand turns that into a
            // silent -1 instead of 2001.
            if (aborted) {
                return -1;
            } else {
                return 2001;
            }
        } catch (JSONException e) {
            SpeechLogger.logE("get bad response, expect json, get: " + rawResponse);
            return 2002;
        } finally {
            client.close();
        }
    }

    /**
     * 中断网络请求
     */
    public void abort() {
        // The flag must be set before request.abort so the failing thread sees it in its catch
        // block.
        aborted = true;
        request.abort();
    }

    private void sendMessage(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    private void sendMessageWithArg(int what, int arg, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, arg, 0, obj));
    }

    /**
     * Expects separator, JSON, separator, audio, separator. For "S{json}S<audio>S" the JSON is the
     * bytes after the first S and before the second, and the audio lies between the second and
     * third. A missing first or second separator returns null (code 2002). A missing third
     * separator leaves audio null.
     */
    private Response parseMultipart(byte[] responseData, String boundary)
            throws JSONException, UnsupportedEncodingException {
        Response response = null;
        String separator = "--" + boundary;
        byte[] separatorBytes = separator.getBytes("utf-8");
        int firstSeparatorMarker = ByteArrays.indexOf(responseData, separatorBytes, 0);
        if (firstSeparatorMarker < 0) {
            SpeechLogger.logE("firstSeparatorMarker ＝ " + firstSeparatorMarker);
            SpeechLogger.logE("responseData ＝ " + new String(responseData));
            SpeechLogger.logE("boundary ＝ " + boundary);
        } else {
            int secondSeparatorMarker = ByteArrays.indexOf(responseData, separatorBytes,
                    firstSeparatorMarker + separatorBytes.length);
            if (secondSeparatorMarker < 0) {
                SpeechLogger.logE("secondSeparatorMarker ＝ " + secondSeparatorMarker);
                SpeechLogger.logE("responseData ＝ " + new String(responseData));
                SpeechLogger.logE("boundary ＝ " + boundary);
            } else {
                byte[] json = Arrays.copyOfRange(responseData, firstSeparatorMarker
                        + separatorBytes.length, secondSeparatorMarker);
                response = parseJson(new String(json, "utf-8"));
                int thirdSeparatorMarker = ByteArrays.indexOf(responseData, separatorBytes,
                        secondSeparatorMarker + separatorBytes.length);
                if (thirdSeparatorMarker >= 0) {
                    response.audio = Arrays.copyOfRange(responseData, secondSeparatorMarker
                            + separatorBytes.length, thirdSeparatorMarker);
                }
            }
        }
        return response;
    }

    /**
     * Stores the text in rawResponse first, so later error logs show the body that failed. Missing
     * keys throw JSONException, which doRequest maps to 2002.
     */
    private Response parseJson(String data) throws JSONException {
        rawResponse = data;
        Response response = new Response();
        JSONObject json = new JSONObject(data);
        // err_no is read as a string and converted, so both a number and a numeric string are
        // accepted here.
        if (Integer.valueOf(json.getString("err_no")) != 0) {
            response.errNo = json.getInt("err_no");
            response.errMsg = json.getString("err_msg");
        } else {
            response.errNo = json.getInt("err_no");
            response.sn = json.getString("sn");
            response.idx = json.getInt("idx");
            // percent defaults to 0 when absent, and 0 or less only triggers a warning.
            response.percent = json.optInt("percent", 0);
            if (response.percent <= 0) { //server error
                SpeechLogger.logW("server progress may be wrong: 0");
            }
        }
        return response;
    }

}
