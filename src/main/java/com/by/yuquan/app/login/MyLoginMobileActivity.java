/*
 * Runs the first phone login screen. It collects a phone number, an SMS code and an optional
 * invite code, which can be typed or read from a scanned QR code. With no invite code, it logs in
 * or binds the number directly. With one, it hands all three values to MyInviterDetailActivity,
 * which does so after the user confirms. The isAllowJump extra adds a skip link to the main tabs,
 * and the isBind extra chooses binding over login. The handler made in initView serves both the
 * SMS countdown display and callback work posted from network responses. The countdown is stopped
 * in onDestroy.
 */
package com.by.yuquan.app.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.yuquan.app.MainTabAcitivity;
import com.by.yuquan.app.R;
import com.by.yuquan.app.base.BaseActivity;
import com.by.yuquan.app.base.zxing.android.CaptureActivity;
import com.by.yuquan.app.service.LoginService;
import com.by.yuquan.app.service.MySelfService;
import com.by.yuquan.app.service.ServiceCallBack;
import com.by.yuquan.app.view.InvitecodeView;
import com.by.yuquan.base.CountDownTime;
import com.by.yuquan.base.PhoneUtil;
import com.by.yuquan.base.SharedPreferencesUtils;
import com.google.gson.Gson;

import java.util.HashMap;

/***
 * 手机登录-第一个页面
 */

public class MyLoginMobileActivity extends BaseActivity {

    @BindView(R.id.et_account)
    EditText etAccount;
    @BindView(R.id.et_verification_code)
    EditText etVerificationCode;
    @BindView(R.id.tv_verification_code)
    TextView tvVerificationCode;
    @BindView(R.id.invitecodeview_layout)
    LinearLayout invitecodeview_layout;
    @BindView(R.id.et_invitation_code)
    EditText etInvitationCode;
    @BindView(R.id.rl_go_next)
    RelativeLayout rlGoNext;
    @BindView(R.id.right_text)
    TextView rightText;
    @BindView(R.id.right_text_layout)
    LinearLayout rightTextLayout;
    @BindView(R.id.ll_invite)
    LinearLayout llInvite;
    /**
     * Used both as the camera permission request code and as the request code for the scan
     * activity, so onRequestPermissionsResult and onActivityResult both match on it.
     */
    private final int REQUEST_CODE_SCAN = 1;
    /**
     * Extra key read from the scan activity's result intent to get the decoded text.
     */
    private final String DECODED_CONTENT_KEY = "codedContent";
    private final String DECODED_BITMAP_KEY = "codedBitmap";
    /**
     * Created in onCreate and added to invitecodeview_layout. onActivityResult uses it to turn
     * scanned content into an invite code.
     */
    private InvitecodeView invitecodeView;
    private Handler handler;
    /**
     * When true, dealData shows a skip link that goes straight to the main tabs.
     */
    private boolean isAllowJump;
    /**
     * Forwarded to MyInviterDetailActivity and also read by checkUserInfoToast to choose the bind
     * call or the login call.
     */
    private boolean isBind = false; // 跳转页面是否是绑定手机号码操作


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_login_phone);
        unbinder = ButterKnife.bind(this);
        // The view is added to its container before initView so it exists before any scan result
        // can arrive.
        invitecodeView = new InvitecodeView(this);
        invitecodeview_layout.addView(invitecodeView);
        // initView creates the handler, so it must run before the user can press the code button
        // or any callback posts to it.
        initView();
        dealData();
    }

    /****
     * 处理接收的数据
     *
     */
    private void dealData() {
        isAllowJump = getIntent().getBooleanExtra("isAllowJump", false);
        isBind = getIntent().getBooleanExtra("isBind", false); // 绑定手机号码操作 true
        if (isAllowJump) {
            rightText.setText("跳过");
            rightText.setTextColor(ContextCompat.getColor(MyLoginMobileActivity.this, R.color.color_ff666666));
            rightTextLayout.setVisibility(View.VISIBLE);
            // Skipping opens the main tabs and finishes without storing any login data.
            rightText.setOnClickListener(v -> {
                Intent intent = new Intent(MyLoginMobileActivity.this, MainTabAcitivity.class);
                MyLoginMobileActivity.this.startActivity(intent);
                MyLoginMobileActivity.this.finish();
            });
        }
    }

    /****
     * 初始化控件
     */
    private void initView() {
        setTitleName("");
        // Besides serving post calls, this callback handles countdown messages: what 0 shows arg1
        // followed by S, and what 1 restores the clickable text. Returning false lets Handler's
        // own handleMessage run too.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        tvVerificationCode.setTextColor(Color.parseColor("#FF999999"));
                        tvVerificationCode.setText(msg.arg1 + "S");
                        break;
                    case 1:
                        tvVerificationCode.setTextColor(Color.parseColor("#D92121"));
                        tvVerificationCode.setText("获取验证码");
                        break;
                }
                return false;
            }
        });
        // The invite row stays hidden until an SMS response returns isShowInvite of 1.
        llInvite.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Set when the activity is constructed, so it is never null when the code button or onDestroy
     * uses it.
     */
    private CountDownTime countdowntime = new CountDownTime();

    @OnClick({R.id.iv_scan, R.id.rl_go_next, R.id.tv_verification_code})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_scan:
                // Without camera permission, scanning waits for onRequestPermissionsResult. With
                // it, the scanner opens at once.
                if (ContextCompat.checkSelfPermission(MyLoginMobileActivity.this,
                        Manifest.permission.CAMERA) //校验是否有相机权限
                        != PackageManager.PERMISSION_GRANTED) {
                    // 申请权限 第三个参数：参数请求码，在 权限申请的回调方法 中进行业务逻辑判断时使用
                    ActivityCompat.requestPermissions(MyLoginMobileActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_SCAN);
                } else {
                    goScan();
                }
                break;
            case R.id.rl_go_next: {
                // An empty invite code goes straight to login or bind. A non-empty one routes
                // through the inviter detail screen for confirmation.
                String etInvitationCodeStr = etInvitationCode.getText().toString().trim(); //邀请码
                if (TextUtils.isEmpty(etInvitationCodeStr)) {
                    checkUserInfoToast();
                } else {
                    String etAccountStr = etAccount.getText().toString().trim(); //手机
                    String etVerificationCodeStr = etVerificationCode.getText().toString().trim(); //验证码
                    lookInviter(etAccountStr, etVerificationCodeStr, etInvitationCodeStr);
                }
                break;
            }
            case R.id.tv_verification_code:
                // Only a valid number starts the countdown. The SMS request sits in the listener
                // given to countdowntime.start, so it is sent when CountDownTime calls execute.
                if (!PhoneUtil.isMobileNO(etAccount.getText().toString())) {
                    Toast toast = Toast.makeText(MyLoginMobileActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                } else {
                    countdowntime.start(handler, new CountDownTime.OnExecuteChangeListerner() {
                        @Override
                        public void execute() {
                            // Reads the phone field again at execute time rather than reusing the
                            // value checked above.
                            LoginService.getInstance(MyLoginMobileActivity.this).getSmsCodeV2(MyLoginMobileActivity.this.etAccount.getText().toString(), new ServiceCallBack() {
                                @Override
                                public void success(HashMap msg) {
                                    MyLoginMobileActivity.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                HashMap data = (HashMap) msg.get("data");
                                                if (data != null) {
                                                    // "1" shows the invite row and "0" hides it. Any
                                                    // other value, including a missing key that becomes
                                                    // "null", leaves the row as it was.
                                                    String isShowInvite = String.valueOf(data.get("isShowInvite"));//0：不显示；1：显示
                                                    if ("1".equals(isShowInvite)) {
                                                        llInvite.setVisibility(View.VISIBLE);
                                                    } else  if ("0".equals(isShowInvite)) {
                                                        llInvite.setVisibility(View.GONE);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                                // A failed SMS request is ignored, and the countdown keeps
                                // running.
                                @Override
                                public void fail(HashMap msg) {

                                }
                            });
                        }
                    });
                }
                break;
        }
    }

    /***
     * 查看邀请人页面
     */
    private void lookInviter(String mobile, String sms_code, String invite_code) {
        // Checks phone, code and invite code before opening the detail screen, which repeats the
        // first two checks on its side.
        if (!PhoneUtil.isMobileNO(mobile)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(sms_code)) {
            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(invite_code)) {
            Toast.makeText(this, "验证码为空", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Intent intent = new Intent(this, MyInviterDetailActivity.class);
            intent.putExtra("mobile", mobile);
            intent.putExtra("sms_code", sms_code);
            intent.putExtra("invite_code", invite_code);
            // Forwarding isBind lets the detail screen make the same bind-or-login choice this
            // screen would have made.
            intent.putExtra("isBind", isBind); // 是否绑定手机号码
            // This screen is not finished here, so back from the detail screen returns to the
            // filled-in form.
            startActivity(intent);
        }
    }

    /***
     * 扫码结果回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from the scanner with RESULT_OK is handled. A cancelled scan leaves the
        // invite field untouched.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            if (data == null) return;
            try {
                // The field is cleared before resolving, so a failed lookup leaves it empty rather
                // than holding an older code.
                etInvitationCode.setText("");// 解析二维码获取邀请码
                String content = data.getStringExtra(DECODED_CONTENT_KEY);
                //根据二维码提供的网址跳转相应网址获得 规定格式网址 解析规定网址得到邀请码
                //转长连接获取码值
                if (!TextUtils.isEmpty(content)) {
                    // The scanned text is passed to InvitecodeView as a short URL, and the
                    // resolved value is written into the invite field. The "null" check rejects
                    // the string form of a missing value, as well as empty results.
                    invitecodeView.getLongUrlFormShort(content, new InvitecodeView.OnUrlChangedLister() {
                        @Override
                        public void onChanged(String longurl) {
                            if (!TextUtils.isEmpty(longurl) && !"null".equals(longurl)) {
                                etInvitationCode.setText(longurl);
                            } else {
                                Toast.makeText(MyLoginMobileActivity.this, "获取邀请码失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * 通过扫描获取邀请码
     */
    private void requestMobileScan(String content) {
        LoginService.getInstance(MyLoginMobileActivity.this).getMobileScanYqm(content, new ServiceCallBack() {
            @Override
            public void success(HashMap msg) {
                if ("0".equals(String.valueOf(msg.get("code")))) {
                    MyLoginMobileActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HashMap map = (HashMap) msg.get("data");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void fail(HashMap msg) {

            }
        });
    }

    /***
     * 获取权限回调方法
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SCAN:// 请求码
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goScan();
                } else {
                    //用户拒绝授权
                    Toast.makeText(MyLoginMobileActivity.this, "你拒绝了权限申请，无法打开相机扫码哟！", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void goScan() {
        // The result comes back in onActivityResult under REQUEST_CODE_SCAN.
        Intent intent = new Intent(MyLoginMobileActivity.this, CaptureActivity.class);
        /**
         * 在 onActivityResult 方法中接收扫描结果
         */
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    /***
     *检测用户的输入信息,返回提示信息
     *
     *
     */
    private void checkUserInfoToast() {
        String etAccountStr = etAccount.getText().toString().trim(); //手机
        String etVerificationCodeStr = etVerificationCode.getText().toString().trim(); //验证码
        // The invite code may be empty here, because the next button only routes to this method
        // when it is. It is still passed to the bind and login calls.
        String etInvitationCodeStr = etInvitationCode.getText().toString().trim(); //邀请码
        if (!PhoneUtil.isMobileNO(etAccountStr)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        } else if (etVerificationCodeStr == null || "".equals(etVerificationCodeStr)) {
            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Bind and login store the same preference keys on success. Only the login branch also
            // calls postInvitationData afterwards.
            if (isBind) {
                LoginService.getInstance(this).myBindMobile(etAccountStr, etVerificationCodeStr, etInvitationCodeStr, new ServiceCallBack() {
                    @Override
                    public void success(HashMap msg) {
                        // Success is any code whose string form is "0". Any other value shows the
                        // server's msg, and a failed request shows a network error toast.
                        if ("0".equals(String.valueOf(msg.get("code")))) {
                            MyLoginMobileActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        HashMap data = (HashMap) msg.get("data");
                                        // Stores the full user map as JSON, plus token, uid,
                                        // mobile and referrer under their own keys. A missing key
                                        // is stored as "null".
                                        SharedPreferencesUtils.put(MyLoginMobileActivity.this, "USERINFO", new Gson().toJson(data));
                                        SharedPreferencesUtils.put(MyLoginMobileActivity.this, "TOKEN", String.valueOf(data.get("token")));
                                        SharedPreferencesUtils.put(MyLoginMobileActivity.this, "USERID", String.valueOf(data.get("uid")));
                                        SharedPreferencesUtils.put(MyLoginMobileActivity.this, "MOBILE", String.valueOf(data.get("mobile")));
                                        SharedPreferencesUtils.put(MyLoginMobileActivity.this, "REFERRER", String.valueOf(data.get("referrer")));
                                        Intent intent = new Intent(MyLoginMobileActivity.this, MainTabAcitivity.class);
                                        MyLoginMobileActivity.this.startActivity(intent);
                                        // Finishing after starting the main tabs keeps this screen
                                        // off the back stack.
                                        MyLoginMobileActivity.this.finish();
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
            } else {
                LoginService.getInstance(this).myMobileLogin(etAccountStr, etVerificationCodeStr, etInvitationCodeStr, new ServiceCallBack() {
                    @Override
                    public void success(HashMap msg) {
                        if ("0".equals(String.valueOf(msg.get("code")))) {
                            MyLoginMobileActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        HashMap data = (HashMap) msg.get("data");
                                        SharedPreferencesUtils.put(MyLoginMobileActivity.this, "USERINFO", new Gson().toJson(data));
                                        SharedPreferencesUtils.put(MyLoginMobileActivity.this, "TOKEN", String.valueOf(data.get("token")));
                                        SharedPreferencesUtils.put(MyLoginMobileActivity.this, "USERID", String.valueOf(data.get("uid")));
                                        SharedPreferencesUtils.put(MyLoginMobileActivity.this, "MOBILE", String.valueOf(data.get("mobile")));
                                        SharedPreferencesUtils.put(MyLoginMobileActivity.this, "REFERRER", String.valueOf(data.get("referrer")));
                                        Intent intent = new Intent(MyLoginMobileActivity.this, MainTabAcitivity.class);
                                        MyLoginMobileActivity.this.startActivity(intent);
                                        // 请求是否关系绑定
                                        MySelfService.getInstance(MyLoginMobileActivity.this).postInvitationData(new ServiceCallBack() {
                                            @Override
                                            public void success(HashMap msg) {

                                            }

                                            @Override
                                            public void fail(HashMap msg) {

                                            }
                                        });
                                        MyLoginMobileActivity.this.finish();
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
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown started from the code button before the activity is torn down.
        if (countdowntime != null) {
            countdowntime.stop();
        }
        super.onDestroy();
    }
}
