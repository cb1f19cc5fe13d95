package com.by.yuquan.app;

import android.os.Bundle;
import android.view.View;

import com.by.yuquan.app.base.BaseActivity;

/**
 * The main page, opened after login, bind or skip; of its tab pages it holds the points
 * withdrawal page.
 */
public class MainTabAcitivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        setTitleName("积分宝提现");
    }

    @Override
    public void onClick(View v) {

    }
}
