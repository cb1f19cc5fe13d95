package com.by.yuquan.base;

/**
 * 手机号工具
 */
public class PhoneUtil {

    /**
     * An 11-digit mainland mobile number: 1, then 3 to 9, then nine digits. Null is not one.
     */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }
}
