/*
 * Robolectric tests of the points withdrawal screen inside MainTabAcitivity, run against a
 * FakeServer rule that is given canned JSON per path and keeps the requests it gets. Each test
 * starts from open(), which stores a login token, sets the jifenbao figures and builds the
 * activity, then waits until the withdrawable sum shows. The tests then drive the screen through
 * its views and dialogs. They check both the requests sent and the text shown.
 */
package com.by.yuquan.app.myselft.extract.jifenbao;

import static com.by.yuquan.app.FakeServer.waitFor;
import static com.by.yuquan.app.login.LoginTest.click;
import static com.by.yuquan.app.login.LoginTest.settle;
import static com.by.yuquan.app.login.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.by.yuquan.app.FakeServer;
import com.by.yuquan.app.MainTabAcitivity;
import com.by.yuquan.app.R;
import com.by.yuquan.base.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The points withdrawal page, on the main page. */
@RunWith(RobolectricTestRunner.class)
public class ExtractCashFragmentTest {
    private static final String FIGURES = "{\"code\":0,\"data\":{\"jifenbaoNum\":\"100.00\",\"ketixian\":\"%s\","
            + "\"tixianzhong\":\"%s\",\"zhanghao\":\"a@b.c\",\"tixian_guize\":\"规则\",\"tishi_guize\":\"提示\"}}";
    @Rule
    public FakeServer server = new FakeServer();
    private Activity page;

    @Before
    public void open() {
        // The token is stored before the activity is built so that the figures request can carry
        // it, which the assertion below checks.
        SharedPreferencesUtils.put(RuntimeEnvironment.getApplication(), "TOKEN", "t7");
        // The figures reply must be set before setup(), because building the page already asks for
        // jifenbao.
        server.reply("jifenbao", String.format(FIGURES, "100.00", "0.00"));
        page = Robolectric.buildActivity(MainTabAcitivity.class).setup().get();
        assertEquals("t7", server.request("jifenbao").token);
        // The figures are shown asynchronously, so the test waits for the withdrawable sum instead
        // of reading it at once; every test relies on this wait having passed.
        assertTrue(waitFor(() -> "100.00".equals(text(page, R.id.ketixian))));
    }

    private void submit(String amount) {
        ((EditText) page.findViewById(R.id.tixian_edt)).setText(amount);
        click(page, R.id.submit);
    }

    @Test
    public void showsFiguresAndAllFillsTheWithdrawableSum() {
        assertEquals("a@b.c", text(page, R.id.zhanghao));
        assertEquals("规则", text(page, R.id.tixian_guize));
        assertEquals("提现记录", text(page, R.id.right_text));
        // The all button copies the withdrawable sum, 100.00 here, into the amount field.
        click(page, R.id.tiquAll_layout);
        assertEquals("100.00", text(page, R.id.tixian_edt));
    }

    @Test
    public void submitOverTheSumOrEmptyToastsAndSendsNothing() {
        // 100.01 is one cent over the 100.00 withdrawable, so the screen refuses it without asking
        // the server.
        submit("100.01");
        assertEquals("超出可提现金额", ShadowToast.getTextOfLatestToast());
        submit("");
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        // settle() lets pending work run first, so a request sent late would still be counted; the
        // one expected request is the figures load from open().
        settle();
        assertEquals(1, server.requests.size());
    }

    @Test
    public void submitSendsTheAmountAndShowsTheNewFigures() {
        server.reply("withdraw", String.format(FIGURES, "70.00", "30.00"));
        submit("30");
        // The amount goes out as typed, "30", not reformatted to two decimals.
        assertEquals("30", server.request("withdraw").form.get("amount"));
        // The new figures come from the withdraw reply itself: 70.00 withdrawable and 30.00 in
        // progress.
        assertTrue(waitFor(() -> "30.00".equals(text(page, R.id.tixianzhong))));
        assertEquals("70.00", text(page, R.id.ketixian));
    }

    @Test
    public void refusedSubmitToastsItsMsg() {
        server.reply("withdraw", "{\"code\":1,\"msg\":\"请先设置支付宝账号\"}");
        submit("30");
        assertTrue(waitFor(() -> "请先设置支付宝账号".equals(ShadowToast.getTextOfLatestToast())));
        // A code 1 reply leaves the figures from open() in place, so nothing is shown as in
        // progress.
        assertEquals("0.00", text(page, R.id.tixianzhong));
    }

    @Test
    public void accountChangeIsSentAndShown() {
        server.reply("account", "{\"code\":0,\"data\":{\"zhanghao\":\"c@d.e\"}}");
        click(page, R.id.changedZhiFuType);
        // The account is typed into the EditText that is the dialog's custom view, then confirmed
        // with the positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("c@d.e");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("c@d.e", server.request("account").form.get("account"));
        assertTrue(waitFor(() -> "c@d.e".equals(text(page, R.id.zhanghao))));
    }

    @Test
    public void recordsAreListed() {
        server.reply("records", "{\"code\":0,\"data\":{\"list\":[{\"amount\":\"30.00\",\"time\":\"2026-12-17 10:00\",\"state\":\"提现中\"}]}}");
        click(page, R.id.right_text_layout);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        // Each record is shown as amount, time and state joined by two spaces.
        assertEquals("30.00  2026-12-17 10:00  提现中", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[0]);
    }
}
