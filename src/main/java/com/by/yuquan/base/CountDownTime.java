package com.by.yuquan.base;

import android.os.Handler;

/**
 * A 60 second countdown: start runs execute once, then sends the handler what 0 with the seconds
 * left in arg1 each second, and what 1 when none are left.
 */
public class CountDownTime {
    private static final int SECONDS = 60;
    private Handler handler;
    private int left;
    private boolean running;

    public interface OnExecuteChangeListerner {
        void execute();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            left--;
            if (left > 0) {
                handler.obtainMessage(0, left, 0).sendToTarget();
                handler.postDelayed(this, 1000);
            } else {
                running = false;
                handler.sendEmptyMessage(1);
            }
        }
    };

    /** Does nothing while a countdown runs. */
    public void start(Handler handler, OnExecuteChangeListerner listener) {
        if (running) return;
        running = true;
        this.handler = handler;
        left = SECONDS;
        listener.execute();
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        running = false;
        if (handler != null) handler.removeCallbacks(tick);
    }
}
