/*
 * Validates mainland mobile numbers and masks their middle digits for display.
 */
package valnedex.com.linklive.utils;

import java.util.regex.Pattern;

public class MobileUtil {

    /**
     * Exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 是否为大陆手机号
     */
    public static boolean isMobileNO(String telephone) {
        return telephone != null && MOBILE.matcher(telephone).matches();
    }

    /**
     * 隐藏中间四位，例如138****1234
     */
    public static String getMaskedTelephone(String telephone) {
        // Strings shorter than seven characters are returned unmasked, and null becomes an empty
        // string.
        if (telephone == null || telephone.length() < 7) {
            return telephone == null ? "" : telephone;
        }
        return telephone.substring(0, 3) + "****" + telephone.substring(7);
    }
}
