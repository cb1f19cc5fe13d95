/*
 * Shows who owns an invite code passed in by the previous screen, then lets the user confirm and
 * either log in or bind a phone number with that code. onCreate binds the views and calls
 * dealData, which copies the mobile, SMS code, invite code and isBind extras into fields and
 * starts the inviter lookup. Those fields are the shared state that the confirm button reads
 * later. Network callbacks post their UI work through the handler made in dealData. When a login
 * or bind succeeds, the returned user data goes into shared preferences, the main tab screen opens
 * and this screen finishes.
 */
package com.by.yuquan.app.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.by.yuquan.app.MainTabAcitivity;
import com.by.yuquan.app.R;
import com.by.yuquan.app.base.BaseActivity;
import com.by.yuquan.app.base.RoundImageView;
import com.by.yuquan.app.service.LoginService;
import com.by.yuquan.app.service.MySelfService;
import com.by.yuquan.app.service.ServiceCallBack;
import com.by.yuquan.base.PhoneUtil;
import com.by.yuquan.base.SharedPreferencesUtils;
import com.google.gson.Gson;

import java.util.HashMap;

/***
 * 查看用户信息 */
public class MyInviterDetailActivity extends BaseActivity {
    @BindView(R.id.riv_img)
    RoundImageView rivImg;
    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.rl_go_next)
    RelativeLayout rlGoNext;
    @BindView(R.id.tv_return)
    TextView tvReturn;
    /**
     * Created in dealData with the no-argument constructor, so it runs posted work on the thread
     * that ran onCreate. Every success callback below posts through it before touching views.
     */
    private Handler handler;
    /**
     * These four fields are filled once from the intent extras in dealData and reused unchanged by
     * both confirm paths.
     */
    private String mobile;
    private String sms_code;
    private String invite_code;
    /**
     * Picks myBindMobile over myMobileLogin when the confirm button is pressed. It is false when
     * the extra is absent.
     */
    private boolean isBind;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_inviter_detail);
        unbinder = ButterKnife.bind(this);
        // Must run after ButterKnife.bind, because the inviter lookup it starts writes into tvName
        // and rivImg.
        dealData();
    }

    /***
     * 处理上个页面的数据
     */
    private void dealData() {
        handler = new Handler();
        mobile = getIntent().getStringExtra("mobile");
        sms_code = getIntent().getStringExtra("sms_code");
        invite_code = getIntent().getStringExtra("invite_code");
        isBind = getIntent().getBooleanExtra("isBind", false); //是否是绑定手机号码
        // Fires from onCreate, so the name and avatar appear asynchronously; until then the
        // layout's defaults show.
        requestInviterData();
    }

    /***
     * 请求邀请人数据，对外展示
     */
    private void requestInviterData() {
        LoginService.getInstance(this).getInviteInfo(invite_code, new ServiceCallBack() {
            @Override
            public void success(HashMap msg) {
                MyInviterDetailActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null or empty data map leaves the views untouched. If data is not
                            // a HashMap, the cast throws and the catch below only logs it.
                            HashMap data = (HashMap) msg.get("data");
                            if (data != null && data.size() > 0) {
                                // String.valueOf turns a missing key into the text "null", so a
                                // response without nickname shows that word as the name.
                                String nickname = String.valueOf(data.get("nickname"));
                                String avatar = String.valueOf(data.get("avatar"));
                                tvName.setText(nickname);
                                // RESOURCE keeps the decoded and transformed image on disk, and
                                // the memory cache stays enabled.
                                RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE).skipMemoryCache(false); //“RESOURCE"：缓存转换后的资源，
                                // The image is scaled to 200x200, with a 20% thumbnail shown
                                // first. A missing avatar key arrives as the string "null" rather
                                // than Java null, so it ends in the error image, not the fallback.
                                Glide.with(MyInviterDetailActivity.this).load(avatar).apply(options).fallback(R.mipmap.logo).error(R.mipmap.logo).override(200, 200).thumbnail(0.2f).into(rivImg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // A failed lookup shows nothing, and the confirm button still works with the stored
            // fields.
            @Override
            public void fail(HashMap msg) {

            }
        });
    }

    /***
     *检测用户的输入信息,返回提示信息
     *
     */
    private void checkUserInfoToast() {
        // Repeats the checks the previous screen already made, because these values arrive
        // unchecked through the intent.
        if (!PhoneUtil.isMobileNO(mobile)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(sms_code)) {
            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The invite code is sent with the login, which ties the new session to this inviter.
            LoginService.getInstance(this).myMobileLogin(mobile, sms_code, invite_code, new ServiceCallBack() {
                @Override
                public void success(HashMap msg) {
                    // Success is any code whose string form is "0". Any other value, including a
                    // missing code, shows the server's msg text.
                    if ("0".equals(String.valueOf(msg.get("code")))) {
                        MyInviterDetailActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HashMap data = (HashMap) msg.get("data");
                                    // The full user map is stored as JSON, and token, uid, mobile
                                    // and referrer are also stored under their own keys. A missing
                                    // key is stored as "null". If data itself is absent, the next
                                    // get throws, the catch logs it and the screen stays open.
                                    SharedPreferencesUtils.put(MyInviterDetailActivity.this, "USERINFO", new Gson().toJson(data));
                                    SharedPreferencesUtils.put(MyInviterDetailActivity.this, "TOKEN", String.valueOf(data.get("token")));
                                    SharedPreferencesUtils.put(MyInviterDetailActivity.this, "USERID", String.valueOf(data.get("uid")));
                                    SharedPreferencesUtils.put(MyInviterDetailActivity.this, "MOBILE", String.valueOf(data.get("mobile")));
                                    SharedPreferencesUtils.put(MyInviterDetailActivity.this, "REFERRER", String.valueOf(data.get("referrer")));
                                    Intent intent = new Intent(MyInviterDetailActivity.this, MainTabAcitivity.class);
                                    MyInviterDetailActivity.this.startActivity(intent);
                                    // 请求是否关系绑定
                                    MySelfService.getInstance(MyInviterDetailActivity.this).postInvitationData(new ServiceCallBack() {
                                        @Override
                                        public void success(HashMap msg) {

                                        }

                                        @Override
                                        public void fail(HashMap msg) {

                                        }
                                    });
                                    // Finishing removes this screen from the back stack, so back
                                    // from the main tabs does not return here.
                                    MyInviterDetailActivity.this.finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        toast(String.valueOf(msg.get("msg")));
                    }
                }

                @Override
                public void fail(HashMap msg) {
                    toast("网络异常，请稍后再试");
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

    }

    @OnClick({R.id.rl_go_next, R.id.tv_return})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_return:
                finish();
                break;
            case R.id.rl_go_next:
                // isBind was fixed from the intent in dealData, so the same screen serves both
                // flows.
                if (isBind) { // 绑定手机号码
                    requestBind(mobile, sms_code, invite_code);
                } else { // 手机登录
                    checkUserInfoToast();
                }
                break;
        }
    }

    //绑定手机号码
    public void requestBind(String etAccountStr, String etVerificationCodeStr, String etInvitationCodeStr) {
        // Same success handling as the login path: it stores the same keys and opens the main
        // tabs, but skips postInvitationData.
        LoginService.getInstance(this).myBindMobile(etAccountStr, etVerificationCodeStr, etInvitationCodeStr, new ServiceCallBack() {
            @Override
            public void success(HashMap msg) {
                if ("0".equals(String.valueOf(msg.get("code")))) {
                    MyInviterDetailActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HashMap data = (HashMap) msg.get("data");
                                SharedPreferencesUtils.put(MyInviterDetailActivity.this, "USERINFO", new Gson().toJson(data));
                                SharedPreferencesUtils.put(MyInviterDetailActivity.this, "TOKEN", String.valueOf(data.get("token")));
                                SharedPreferencesUtils.put(MyInviterDetailActivity.this, "USERID", String.valueOf(data.get("uid")));
                                SharedPreferencesUtils.put(MyInviterDetailActivity.this, "MOBILE", String.valueOf(data.get("mobile")));
                                SharedPreferencesUtils.put(MyInviterDetailActivity.this, "REFERRER", String.valueOf(data.get("referrer")));
                                Intent intent = new Intent(MyInviterDetailActivity.this, MainTabAcitivity.class);
                                MyInviterDetailActivity.this.startActivity(intent);
                                MyInviterDetailActivity.this.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    toast(String.valueOf(msg.get("msg")));
                }
            }

            @Override
            public void fail(HashMap msg) {
                toast("网络异常，请稍后再试");
            }
        });
    }
}
