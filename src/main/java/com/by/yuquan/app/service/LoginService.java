package com.by.yuquan.app.service;

import android.content.Context;

/**
 * 登录相关接口
 */
public class LoginService extends BaseService {
    private static LoginService instance;

    public static synchronized LoginService getInstance(Context context) {
        if (instance == null) instance = new LoginService();
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Sends an SMS code; data.isShowInvite is 1 when the number has no account yet. */
    public void getSmsCodeV2(String mobile, ServiceCallBack callBack) {
        post("sms", callBack, "mobile", mobile);
    }

    public void myMobileLogin(String mobile, String smsCode, String inviteCode, ServiceCallBack callBack) {
        post("login", callBack, "mobile", mobile, "sms_code", smsCode, "invite_code", inviteCode);
    }

    /** Binds the number to the user that the stored TOKEN names. */
    public void myBindMobile(String mobile, String smsCode, String inviteCode, ServiceCallBack callBack) {
        post("bind", callBack, "mobile", mobile, "sms_code", smsCode, "invite_code", inviteCode);
    }

    /** The nickname and avatar of the user whose invite code this is. */
    public void getInviteInfo(String inviteCode, ServiceCallBack callBack) {
        post("invite_info", callBack, "invite_code", inviteCode);
    }

    /** The invite code behind a scanned short link. */
    public void getMobileScanYqm(String url, ServiceCallBack callBack) {
        post("scan_yqm", callBack, "url", url);
    }
}
