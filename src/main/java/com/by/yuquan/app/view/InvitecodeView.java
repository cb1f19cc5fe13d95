package com.by.yuquan.app.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Turns a scanned short invite link into its invite code.
 */
public class InvitecodeView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnUrlChangedLister {
        void onChanged(String longurl);
    }

    public InvitecodeView(Context context) {
        super(context);
    }

    /**
     * Resolves shortUrl to the long link it redirects to and hands the invite_code in that link to
     * lister on the UI thread, or "null" when there is none.
     */
    public void getLongUrlFormShort(final String shortUrl, final OnUrlChangedLister lister) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String code = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(shortUrl).openConnection();
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    String longUrl = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (longUrl != null) code = Uri.parse(longUrl).getQueryParameter("invite_code");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String inviteCode = String.valueOf(code);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lister.onChanged(inviteCode);
                    }
                });
            }
        }).start();
    }
}
