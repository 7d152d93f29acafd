/*
 * Keeps one shared instance holding the API keys and a cached access token, tied to the
 * application context. getToken returns the cached token until its expiry time. Otherwise, when
 * keys are set, it fetches a new token with a form POST to ServerUrls.tokenUrl. setKeys drops the
 * cached token, so the next getToken fetches with the new keys. The instance methods synchronize
 * on the instance, so a caller waits while another caller's fetch is in progress.
 */
package com.baidu.speechsynthesizer.utility;

import android.content.Context;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密钥与访问令牌，每个应用一个实例
 */
public class TokenManager {
    private static TokenManager instance;
    private Context context;
    private String apiKey;
    private String secretKey;
    private String token;
    private long expiresAt;

    private TokenManager(Context context) {
        this.context = context;
    }

    public static synchronized TokenManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the instance, which discards its keys and
        // token.
        if (instance == null || instance.context != application) {
            instance = new TokenManager(application);
        }
        return instance;
    }

    public synchronized void setKeys(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.token = null;
    }

    /**
     * 访问令牌，过期前一直沿用。没有密钥或令牌服务拒绝时为空串：请求照常发出，由服务器报错。
     */
    public synchronized String getToken() {
        // An expired token is cleared before the null check, so it is refreshed within the same
        // call.
        if (token != null && System.currentTimeMillis() >= expiresAt) {
            token = null;
        }
        // Without keys, no fetch is attempted and the empty string is returned.
        if (token == null && apiKey != null) {
            fetchToken();
        }
        return token == null ? "" : token;
    }

    private void fetchToken() {
        ProxyHttpClient client = new ProxyHttpClient(context, new ConnectManager(context));
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("grant_type", "client_credentials"));
            params.add(new BasicNameValuePair("client_id", apiKey));
            params.add(new BasicNameValuePair("client_secret", secretKey));
            HttpPost request = new HttpPost(ServerUrls.tokenUrl);
            request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            JSONObject json = new JSONObject(EntityUtils.toString(client.execute(request).getEntity(), "utf-8"));
            if (json.has("access_token")) {
                token = json.getString("access_token");
                // expires_in is given in seconds: a value of 3600 sets the expiry one hour from
                // now.
                expiresAt = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
            } else {
                // A reply without access_token leaves token null, so the next getToken tries
                // again.
                SpeechLogger.logE("get token failed: " + json);
            }
        } catch (IOException | JSONException e) {
            SpeechLogger.logE("get token failed: " + e);
        } finally {
            // The client is closed whether the fetch succeeded, failed or threw.
            client.close();
        }
    }
}
