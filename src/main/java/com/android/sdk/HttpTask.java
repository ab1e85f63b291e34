/*
 * A Runnable that sends one request through HttpUtil when run. It uses GET with paramArray if that
 * is set, otherwise POST with params if that is set, otherwise a plain GET. Subclasses handle
 * onConnected, and the default onError only logs.
 */
package com.android.sdk;

import java.util.HashMap;

public abstract class HttpTask implements HttpUtil.HttpCallback, Runnable {

    public int timeout = 30000;
    public String url;
    protected HashMap<String, String> params;
    protected String[] paramArray;

    public HttpTask(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        // paramArray takes precedence, so a task with both fields set still sends a GET.
        if (this.paramArray != null) {
            HttpUtil.get(url, timeout, this, paramArray);
        } else if (this.params != null) {
            HttpUtil.post(url, timeout, this, params);
        } else {
            HttpUtil.get(url, timeout, this);
        }
    }

    @Override
    public void onError(int code, String exception) {
        SdkLogger.log("Server#Url: " + url + " \n Error: " + code + "\n Exception: " + exception);
    }
}
