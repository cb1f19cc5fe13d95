/*
 * Shows the points account figures and lets the user set the payout account, withdraw, and list
 * past withdrawals. Each of these is one MySelfService call whose answer passes through Reply.
 * onCreateView binds the views and requests the figures, and each handler below starts one call.
 * Reply brings each answer back to the UI thread through the shared handler and drops it once
 * onDestroyView has unbound the views. submit checks the amount and the account locally before
 * asking the server.
 */
package com.by.yuquan.app.myselft.extract.jifenbao;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.by.yuquan.app.R;
import com.by.yuquan.app.service.MySelfService;
import com.by.yuquan.app.service.ServiceCallBack;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/***
 * 积分宝提现: the user's points, the withdrawable and in-progress sums, the Alipay payout account,
 * withdrawing and the withdrawal records. Its views are bound by ExtractCashFragment_ViewBinding.
 */
public class ExtractCashFragment extends Fragment {
    LinearLayout right_text_layout;
    TextView right_text;
    TextView jifenbaoNum;
    TextView ketixian;
    TextView tixianzhong;
    ImageView zhifubao_logo;
    TextView zhifuName;
    TextView changedZhiFuType;
    TextView tixian_guize;
    TextView tishi_guize;
    TextView zhanghao;
    EditText tixian_edt;
    TextView jifenbaoNum_txt;
    TextView ketixian_txt;
    TextView tixianzhong_txt;
    /**
     * Set in onCreateView and released in onDestroyView; the bound fields are usable only between
     * the two.
     */
    private Unbinder unbinder;
    /**
     * Created in onCreateView on the UI thread, so it posts to the main looper; the service
     * answers arrive on a background thread.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_extract_cash, container, false);
        unbinder = ButterKnife.bind(this, view);
        handler = new Handler();
        right_text.setText("提现记录");
        right_text_layout.setVisibility(View.VISIBLE);
        // The figures load as soon as the views are bound, and showData fills them when the answer
        // comes.
        MySelfService.getInstance(getActivity()).getJifenbaoInfo(new Reply() {
            @Override
            void onSuccess(HashMap data) {
                showData(data);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the bound fields, which is what Reply checks to drop late answers.
        unbinder.unbind();
    }

    /**
     * Answers on the UI thread while the views are bound: data of a reply whose code is 0 goes to
     * onSuccess, the msg of any other is toasted.
     */
    private abstract class Reply implements ServiceCallBack {
        abstract void onSuccess(HashMap data);

        @Override
        public void success(final HashMap msg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // zhanghao stands for all bound views: null means the fragment's view is gone,
                    // so the answer is dropped.
                    if (zhanghao == null) return;
                    // The code is compared as text because BaseService keeps JSON numbers as
                    // numbers, e.g. 0 as an Integer. A server that sends "0" as a string matches
                    // too.
                    if ("0".equals(String.valueOf(msg.get("code")))) {
                        onSuccess((HashMap) msg.get("data"));
                    } else {
                        toast(String.valueOf(msg.get("msg")));
                    }
                }
            });
        }

        @Override
        public void fail(HashMap msg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // fail carries the exception text in msg, but the user sees only a fixed
                    // network message.
                    toast("网络异常，请稍后再试");
                }
            });
        }
    }

    private void toast(String text) {
        // Skipped once the fragment is detached, when there is no context to show a toast in.
        if (getActivity() != null) Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    private void showData(HashMap data) {
        // A key missing from data shows as the text "null".
        jifenbaoNum.setText(String.valueOf(data.get("jifenbaoNum")));
        ketixian.setText(String.valueOf(data.get("ketixian")));
        tixianzhong.setText(String.valueOf(data.get("tixianzhong")));
        zhanghao.setText(String.valueOf(data.get("zhanghao")));
        tixian_guize.setText(String.valueOf(data.get("tixian_guize")));
        tishi_guize.setText(String.valueOf(data.get("tishi_guize")));
    }

    void right_text_layout() {
        MySelfService.getInstance(getActivity()).getExtractRecords(new Reply() {
            @Override
            void onSuccess(HashMap data) {
                ArrayList<HashMap> list = (ArrayList<HashMap>) data.get("list");
                String[] items = new String[list.size()];
                for (int i = 0; i < items.length; i++) {
                    HashMap record = list.get(i);
                    // Each row joins amount, time and state with two spaces.
                    items[i] = record.get("amount") + "  " + record.get("time") + "  " + record.get("state");
                }
                // With no records, the dialog shows the 暂无提现记录 message in place of an empty list.
                new AlertDialog.Builder(getActivity()).setTitle("提现记录").setItems(items, null)
                        .setMessage(items.length == 0 ? "暂无提现记录" : null).setPositiveButton("确定", null).show();
            }
        });
    }

    void changedZhiFuType() {
        final EditText input = new EditText(getActivity());
        // Prefilled with the account shown now.
        input.setText(zhanghao.getText());
        new AlertDialog.Builder(getActivity()).setTitle("支付宝账号").setView(input).setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String account = input.getText().toString().trim();
                        // Blank or whitespace-only input is refused before any request is sent;
                        // the dialog still closes.
                        if (TextUtils.isEmpty(account)) {
                            toast("请输入支付宝账号");
                            return;
                        }
                        MySelfService.getInstance(getActivity()).setZhifubaoAccount(account, new Reply() {
                            @Override
                            void onSuccess(HashMap data) {
                                // The field shows the account the server saved, not the text that
                                // was typed.
                                zhanghao.setText(String.valueOf(data.get("zhanghao")));
                            }
                        });
                    }
                }).show();
    }

    void zhifuLayoutClick() {
        changedZhiFuType();
    }

    void onAllClick() {
        // Copies the withdrawable sum, as shown, into the amount field.
        tixian_edt.setText(ketixian.getText());
    }

    void submit() {
        BigDecimal amount;
        try {
            // Unparsable text, including an empty field, counts as zero, so the check below asks
            // for an amount.
            amount = new BigDecimal(tixian_edt.getText().toString().trim());
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        // Zero and negative amounts stop here; "-5", for example, has signum -1.
        if (amount.signum() <= 0) {
            toast("请输入提现金额");
        } else if (amount.compareTo(new BigDecimal(ketixian.getText().toString())) > 0) {
            // Reached when the amount exceeds the withdrawable sum by BigDecimal value, e.g. 12
            // against 10. 10.00 against 10 compares equal and passes.
            toast("超出可提现金额");
        } else if (TextUtils.isEmpty(zhanghao.getText())) {
            toast("请先设置支付宝账号");
        } else {
            // toPlainString sends the amount without an exponent, so 1e2 typed in is sent as 100.
            MySelfService.getInstance(getActivity()).applyExtract(amount.toPlainString(), new Reply() {
                @Override
                void onSuccess(HashMap data) {
                    // On success the field is cleared and the returned figures, including the
                    // withdrawable sum, replace the shown ones.
                    tixian_edt.setText("");
                    showData(data);
                    toast("提现申请已提交");
                }
            });
        }
    }
}
