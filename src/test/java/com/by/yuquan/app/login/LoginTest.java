/*
 * Drives the login page, the inviter page and the scanner in Robolectric against FakeServer. The
 * helpers open a page, click a view and run what the click posted, read texts, and check which
 * page was started next. settle and waitFor give background replies time to reach the main looper.
 * Each test gives the server only the replies it needs; a path without one answers 404, which
 * BaseService delivers as fail.
 */
package com.by.yuquan.app.login;

import static com.by.yuquan.app.FakeServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.by.yuquan.app.FakeServer;
import com.by.yuquan.app.MainTabAcitivity;
import com.by.yuquan.app.R;
import com.by.yuquan.app.base.zxing.android.CaptureActivity;
import com.by.yuquan.base.SharedPreferencesUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
/** The phone-login pages, and the scanner that the login page opens. */
public class LoginTest {
    /**
     * A code 0 reply carrying the session fields the login tests expect to be stored. uid 7 comes
     * back stored as the text 7.
     */
    private static final String LOGGED_IN = "{\"code\":0,\"data\":{\"token\":\"t7\",\"uid\":7,\"mobile\":\"13800138000\",\"referrer\":\"5\"}}";
    /**
     * Started before and stopped after each test, so every test has fresh replies and requests.
     */
    @Rule
    public FakeServer server = new FakeServer();

    static Activity open(Class<? extends Activity> page, Intent intent) {
        // setup takes the page through create, start and resume before it is returned.
        return Robolectric.buildActivity(page, intent.setClass(RuntimeEnvironment.getApplication(), page)).setup().get();
    }

    public static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper, but not replies still on
        // background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static boolean opened(Activity page, Class<?> next) {
        // Takes the next started intent off the page's queue, so each call sees a later one.
        Intent intent = shadowOf(page).getNextStartedActivity();
        return intent != null && intent.getComponent().getClassName().equals(next.getName());
    }

    /** Gives a reply that may come time to arrive, then runs what it posted. */
    public static void settle() {
        try {
            // Gives a background request 300 ms. Where a known outcome can be polled, waitFor is
            // used instead.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity fill(Intent intent, String mobile) {
        // Every filled page uses the SMS code 123456, which the login test reads back from the
        // request.
        Activity page = open(MyLoginMobileActivity.class, intent);
        ((TextView) page.findViewById(R.id.et_account)).setText(mobile);
        ((TextView) page.findViewById(R.id.et_verification_code)).setText("123456");
        return page;
    }

    @Test
    public void launcherOpensWithInviteRowHiddenAndNoSkip() {
        // A plain intent carries neither isAllowJump nor isBind.
        Activity page = open(MyLoginMobileActivity.class, new Intent());
        assertEquals(View.GONE, page.findViewById(R.id.ll_invite).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.right_text_layout).getVisibility());
        assertEquals("获取验证码", text(page, R.id.tv_verification_code));
    }

    @Test
    public void smsCodeShowsInviteRowAndCountsDown() {
        // isShowInvite 1 marks a number with no account, so the page reveals the invite row.
        server.reply("sms", "{\"code\":0,\"data\":{\"isShowInvite\":1}}");
        Activity page = fill(new Intent(), "13800138000");
        click(page, R.id.tv_verification_code);
        assertEquals("13800138000", server.request("sms").form.get("mobile"));
        assertTrue(waitFor(() -> page.findViewById(R.id.ll_invite).getVisibility() == View.VISIBLE));
        // One second on the looper clock turns the label from 获取验证码 into 59S, the first countdown
        // tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59S", text(page, R.id.tv_verification_code));
    }

    @Test
    public void badNumberToastsAndSendsNothing() {
        // 12345 is not a mobile number, so neither the code button nor next may reach the server.
        Activity page = fill(new Intent(), "12345");
        click(page, R.id.tv_verification_code);
        click(page, R.id.rl_go_next);
        // Waits long enough that a request sent by mistake would have been recorded.
        settle();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void loginStoresSessionOpensMainPageAndPostsInvitation() {
        server.reply("login", LOGGED_IN);
        Activity page = fill(new Intent(), "13800138000");
        click(page, R.id.rl_go_next);
        assertEquals("123456", server.request("login").form.get("sms_code"));
        // The invitation post follows the successful login, and the page then finishes.
        assertTrue(server.request("invitation") != null && waitFor(page::isFinishing));
        // share_data is the file SharedPreferencesUtils writes, and each value in it is text.
        SharedPreferences saved = page.getSharedPreferences("share_data", 0);
        assertEquals("t7", saved.getString("TOKEN", null));
        assertEquals("7", saved.getString("USERID", null));
        assertEquals("13800138000", saved.getString("MOBILE", null));
        assertEquals("5", saved.getString("REFERRER", null));
        // USERINFO holds JSON text that contains the reply's token.
        assertTrue(saved.getString("USERINFO", "").contains("\"token\":\"t7\""));
        assertTrue(opened(page, MainTabAcitivity.class));
    }

    @Test
    public void refusedLoginStaysOnPage() {
        // Any code other than 0 is a refusal, and the page shows its msg.
        server.reply("login", "{\"code\":1,\"msg\":\"验证码错误\"}");
        Activity page = fill(new Intent(), "13800138000");
        click(page, R.id.rl_go_next);
        // Waits until the login request has arrived; settle then gives its reply time to be
        // handled.
        server.request("login");
        settle();
        assertFalse(page.isFinishing());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void bindSendsTokenAndPostsNoInvitation() {
        // The stored token must reach the server in the token header of the bind request.
        SharedPreferencesUtils.put(RuntimeEnvironment.getApplication(), "TOKEN", "t1");
        server.reply("bind", LOGGED_IN);
        Activity page = fill(new Intent().putExtra("isBind", true), "13800138000");
        click(page, R.id.rl_go_next);
        assertEquals("t1", server.request("bind").token);
        assertTrue(waitFor(page::isFinishing));
        // The bind reply's token replaces the stored one.
        assertEquals("t7", page.getSharedPreferences("share_data", 0).getString("TOKEN", null));
        assertTrue(opened(page, MainTabAcitivity.class));
        // Each of these two null checks waits the full five seconds inside request.
        assertNull(server.request("invitation"));
        assertNull(server.request("login"));
    }

    @Test
    public void skipOpensMainPage() {
        // isAllowJump puts 跳过 into the title bar's right text.
        Activity page = open(MyLoginMobileActivity.class, new Intent().putExtra("isAllowJump", true));
        assertEquals("跳过", text(page, R.id.right_text));
        click(page, R.id.right_text);
        assertTrue(opened(page, MainTabAcitivity.class));
        assertTrue(page.isFinishing());
    }

    @Test
    public void scanAsksForCameraThenOpensScanner() {
        Activity page = open(MyLoginMobileActivity.class, new Intent());
        click(page, R.id.iv_scan);
        // The page asks for the camera with request code 1, which the results below reuse.
        assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
        shadowOf(page).getNextStartedActivity(); // the permission dialog
        // Denied: a toast appears and no scanner opens.
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("你拒绝了权限申请，无法打开相机扫码哟！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        // Granted: the scanner opens.
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(opened(page, CaptureActivity.class));
    }

    @Test
    public void scannedShortLinkFillsInviteCodeOrToasts() {
        // FakeServer answers s/ok with a 302 to a link carrying invite_code=AB12; s/none has no
        // reply and gets a 404.
        server.reply("s/ok", server.base + "invite?invite_code=AB12");
        // With the permission already held, the scan button opens the scanner without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity page = open(MyLoginMobileActivity.class, new Intent());
        scan(page, server.base + "s/ok");
        assertTrue(waitFor(() -> "AB12".equals(text(page, R.id.et_invitation_code))));
        scan(page, server.base + "s/none");
        assertTrue(waitFor(() -> "获取邀请码失败".equals(ShadowToast.getTextOfLatestToast())));
        // The failed lookup leaves the field empty.
        assertEquals("", text(page, R.id.et_invitation_code));
    }

    private static void scan(Activity page, String content) {
        click(page, R.id.iv_scan);
        // Takes the scanner's intent and answers it as CaptureActivity would, with RESULT_OK and
        // codedContent.
        Intent scan = shadowOf(page).getNextStartedActivity();
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", content));
    }

    @Test
    public void inviteCodeOpensInviterPageWhichShowsInviterAndReturns() {
        // The avatar link points at the fake server, which has no reply for a.png and answers it
        // with a 404.
        server.reply("invite_info", "{\"code\":0,\"data\":{\"nickname\":\"小鱼\",\"avatar\":\"" + server.base + "a.png\"}}");
        Activity page = inviterPage(new Intent());
        // The inviter page looks up the code that was typed on the login page.
        assertEquals("AB12", server.request("invite_info").form.get("invite_code"));
        assertTrue(waitFor(() -> "小鱼".equals(text(page, R.id.tv_name))));
        click(page, R.id.tv_return);
        assertTrue(page.isFinishing());
    }

    @Test
    public void inviterPageNextLogsInWithInviteCode() {
        server.reply("login", LOGGED_IN);
        Activity page = inviterPage(new Intent());
        // Next on the inviter page sends the login with the invite code carried over.
        click(page, R.id.rl_go_next);
        assertEquals("AB12", server.request("login").form.get("invite_code"));
        assertTrue(server.request("invitation") != null && waitFor(page::isFinishing));
        assertEquals("t7", page.getSharedPreferences("share_data", 0).getString("TOKEN", null));
        assertTrue(opened(page, MainTabAcitivity.class));
    }

    @Test
    public void inviterPageTellsWhyLoginOrBindFailed() {
        // A refusal's msg is what the page shows.
        server.reply("login", "{\"code\":1,\"msg\":\"邀请码不存在\"}");
        Activity page = inviterPage(new Intent());
        click(page, R.id.rl_go_next);
        assertTrue(waitFor(() -> "邀请码不存在".equals(ShadowToast.getTextOfLatestToast())));
        // The bind path has no reply, so its 404 surfaces as the network message and the page
        // stays open.
        page = inviterPage(new Intent().putExtra("isBind", true));
        click(page, R.id.rl_go_next);
        assertTrue(waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(page.isFinishing());
    }

    private Activity inviterPage(Intent intent) {
        // With an invite code filled in, next on the login page starts the inviter page, which the
        // test builds from that intent.
        Activity login = fill(intent, "13800138000");
        ((TextView) login.findViewById(R.id.et_invitation_code)).setText("AB12");
        click(login, R.id.rl_go_next);
        return Robolectric.buildActivity(MyInviterDetailActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @Test
    public void scannerReturnsTheQrCodeOfAPreviewFrame() throws Exception {
        // Robolectric's fake surface does not call back on its own, so the test calls
        // surfaceCreated on each registered callback to open the camera.
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The private camera field is read to reach the shadow camera.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(200, 200);
        camera.setParameters(parameters);
        // 200x300 bytes is 1.5 bytes per pixel for a 200x200 frame: 40000 luminance bytes followed
        // by 20000 chroma bytes.
        byte[] frame = new byte[200 * 300];
        Arrays.fill(frame, (byte) 255);
        // An all-white frame holds no code, so the scanner keeps running.
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(scanner.isFinishing());
        BitMatrix qr = new QRCodeWriter().encode("http://127.0.0.1/s/ok", BarcodeFormat.QR_CODE, 200, 200);
        // Writes the code into the luminance part only, with dark modules as 0. i%200 is the
        // column and i/200 the row, so i=201 is (1,1).
        for (int i = 0; i < 200 * 200; i++) frame[i] = (byte) (qr.get(i % 200, i / 200) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        // The decoded text comes back under codedContent.
        assertEquals("http://127.0.0.1/s/ok", shadowOf(scanner).getResultIntent().getStringExtra("codedContent"));
        assertTrue(scanner.isFinishing());
    }
}
