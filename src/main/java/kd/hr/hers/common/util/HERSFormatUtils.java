/*
 * Checks trimmed email and mobile number text against fixed patterns, and null input fails both
 * checks.
 */
package kd.hr.hers.common.util;

import java.util.regex.Pattern;

/**
 * 邮箱、手机号格式校验
 */
public class HERSFormatUtils {

    /**
     * local@domain.tld：本地部分为字母、数字与 . _ % + -（不以点开头或结尾、无连续点），域名各段为字母、数字与连字符，
     * 顶级域至少两个字母
     */
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?"
                    + "(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    /**
     * 中国大陆手机号：1开头、第二位3-9的11位数字
     */
    private static final Pattern MAINLAND_MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 带国际区号的号码：+区号（1-4位）后接4-14位数字
     */
    private static final Pattern INTERNATIONAL = Pattern.compile("^\\+(\\d{1,4})[ -]?(\\d{4,14})$");

    private HERSFormatUtils() {
    }

    /**
     * 邮箱格式是否正确（总长不超过254）
     */
    public static boolean checkEmail(String email) {
        if (email == null) {
            return false;
        }
        String value = email.trim();
        return value.length() <= 254 && EMAIL.matcher(value).matches();
    }

    /**
     * 手机号格式是否正确：大陆11位手机号，或 "+区号 号码"（+86 时号码须为大陆手机号）
     */
    public static boolean checkPhone(String phone) {
        if (phone == null) {
            return false;
        }
        String value = phone.trim();
        // A bare mainland number passes at once, without any country code.
        if (MAINLAND_MOBILE.matcher(value).matches()) {
            return true;
        }
        java.util.regex.Matcher matcher = INTERNATIONAL.matcher(value);
        if (!matcher.matches()) {
            return false;
        }
        // Only code 86 gets the extra check: "+86 13800000001" passes while "+86 23800000001"
        // fails. Other codes accept any 4 to 14 digits.
        if ("86".equals(matcher.group(1))) {
            return MAINLAND_MOBILE.matcher(matcher.group(2)).matches();
        }
        return true;
    }
}
