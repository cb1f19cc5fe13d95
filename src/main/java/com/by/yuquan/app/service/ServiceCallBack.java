package com.by.yuquan.app.service;

import java.util.HashMap;

/**
 * A service call's answer, on the thread that made the request: the server's JSON reply, or the
 * failure when there is none.
 */
public interface ServiceCallBack {
    void success(HashMap msg);

    void fail(HashMap msg);
}
