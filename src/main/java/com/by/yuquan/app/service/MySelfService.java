package com.by.yuquan.app.service;

import android.content.Context;

/**
 * 我的: the logged-in user's invitation and withdrawals.
 */
public class MySelfService extends BaseService {
    private static MySelfService instance;

    public static synchronized MySelfService getInstance(Context context) {
        if (instance == null) instance = new MySelfService();
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Confirms the user's invitation relation: data.referrer is the inviter's uid. */
    public void postInvitationData(ServiceCallBack callBack) {
        post("invitation", callBack);
    }

    /** data: jifenbaoNum, ketixian, tixianzhong, zhanghao, tixian_guize, tishi_guize. */
    public void getJifenbaoInfo(ServiceCallBack callBack) {
        post("jifenbao", callBack);
    }

    /** Asks to withdraw amount; data holds the new figures, as getJifenbaoInfo's. */
    public void applyExtract(String amount, ServiceCallBack callBack) {
        post("withdraw", callBack, "amount", amount);
    }

    /** Sets the Alipay payout account; data.zhanghao is the saved one. */
    public void setZhifubaoAccount(String account, ServiceCallBack callBack) {
        post("account", callBack, "account", account);
    }

    /** data.list: the withdrawals, each with amount, time and state. */
    public void getExtractRecords(ServiceCallBack callBack) {
        post("records", callBack);
    }
}
