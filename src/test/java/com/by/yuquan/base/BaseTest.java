/*
 * Robolectric tests of two base helpers: the mobile-number check in PhoneUtil and the
 * CountDownTime ticker, whose messages are driven by moving the main looper's clock forward.
 */
package com.by.yuquan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {

    @Test
    public void mobileNumberRule() {
        assertTrue(PhoneUtil.isMobileNO("13800138000"));
        // Ten digits, a second digit of 2, or null all fail, and null does so without throwing.
        assertFalse(PhoneUtil.isMobileNO("1380013800"));
        assertFalse(PhoneUtil.isMobileNO("12800138000"));
        assertFalse(PhoneUtil.isMobileNO(null));
    }

    @Test
    public void countDownTicksEachSecondThenEndsAndIgnoresAStartWhileCounting() {
        List<String> seen = new ArrayList<>();
        // Each message is recorded as what:arg1, so a tick reads 0:59 and the end message 1:0.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> seen.add(msg.what + ":" + msg.arg1));
        List<String> executed = new ArrayList<>();
        CountDownTime countdown = new CountDownTime();
        countdown.start(handler, () -> executed.add("first"));
        // This start comes while the first is still counting, so it must be ignored; only "first"
        // ends up executed.
        countdown.start(handler, () -> executed.add("second"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds give two ticks, counting down from 59.
        assertEquals("[0:59, 0:58]", seen.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // 60 messages in all: 59 ticks from 59 down to 1, then the end message with what 1 and
        // arg1 0.
        assertEquals(60, seen.size());
        assertEquals("1:0", seen.get(59));
        assertEquals("[first]", executed.toString());
    }
}
