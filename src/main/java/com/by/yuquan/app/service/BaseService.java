/*
 * Each service method names a path and key-value pairs. post builds a URL-encoded form body, sends
 * it on a new thread, converts the JSON reply with toJava, and calls the callback on that same
 * thread. Callers must move back to the UI thread themselves. context must be set before post
 * runs, since both the URL and the token come from it.
 */
package com.by.yuquan.app.service;

import android.content.Context;

import com.by.yuquan.app.R;
import com.by.yuquan.base.SharedPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

/**
 * One HTTP POST per call to the back end at the base_url setting, sent on a background thread with
 * the stored TOKEN. A JSON reply goes to success whatever its code, objects as HashMap, arrays as
 * ArrayList; no reply or an HTTP error goes to fail.
 */
abstract class BaseService {
    /**
     * Set by each subclass's getInstance to the application context.
     */
    protected Context context;

    protected void post(final String path, final ServiceCallBack callBack, final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap reply;
                try {
                    StringBuilder body = new StringBuilder();
                    // params alternate key and value, and an odd count throws here and ends in
                    // fail. For example, "mobile","138","sms_code","1 2" gives
                    // mobile=138&sms_code=1+2. A null value is sent as empty.
                    for (int i = 0; i < params.length; i += 2) {
                        String value = params[i + 1] == null ? "" : params[i + 1];
                        body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
                    }
                    // The path is appended with no separator.
                    HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.base_url) + path).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Writing a body turns the request into a POST.
                    conn.setDoOutput(true);
                    // Empty text is sent when no token is stored.
                    conn.setRequestProperty("token", SharedPreferencesUtils.get(context, "TOKEN"));
                    conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    // Reads the whole body. An empty body, or one that is not a JSON object,
                    // throws and goes to fail.
                    reply = (HashMap) toJava(new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next()));
                } catch (Exception e) {
                    HashMap msg = new HashMap();
                    msg.put("msg", e.toString());
                    callBack.fail(msg);
                    return;
                }
                // Called outside the try, so an exception thrown by the callback is not also
                // reported as fail.
                callBack.success(reply);
            }
        }).start();
    }

    /**
     * Recursively converts objects and arrays. Numbers, strings and booleans stay as org.json
     * gives them, so {"code":0} yields code as an Integer, and JSON null becomes Java null.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            HashMap map = new HashMap();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            ArrayList list = new ArrayList();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
