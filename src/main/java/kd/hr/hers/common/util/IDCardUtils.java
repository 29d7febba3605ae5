/*
 * Validates mainland identity card numbers and three travel document formats by matching the
 * trimmed text against patterns. checkIDCard adds province and birth date checks through
 * isValidBirth, plus a checksum through checkCode for 18 digits.
 */
package kd.hr.hers.common.util;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.regex.Pattern;

/**
 * 证件号码格式校验：居民身份证、护照、港澳居民来往内地通行证、台湾居民来往大陆通行证
 */
public class IDCardUtils {

    /**
     * 18位身份证前17位的加权因子（ISO 7064 MOD 11-2）
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * 加权和模11后对应的校验码
     */
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * 省级行政区划代码（前两位）
     */
    private static final Pattern PROVINCE = Pattern.compile("^(1[1-5]|2[1-3]|3[1-7]|4[1-6]|5[0-4]|6[1-5]|71|8[1-3])$");

    /**
     * 18 digits whose last may be X or x; the 15-digit form has no check digit.
     */
    private static final Pattern ID18 = Pattern.compile("^\\d{17}[0-9Xx]$");
    private static final Pattern ID15 = Pattern.compile("^\\d{15}$");

    /**
     * 护照号码：5-9位字母或数字（ICAO 9303 机读区的证件号码最长9位），至少含一位数字
     */
    private static final Pattern PASSPORT = Pattern.compile("^(?=.*\\d)[A-Za-z0-9]{5,9}$");

    /**
     * 港澳居民来往内地通行证：H（香港）或M（澳门）开头，卡式证后接8位数字，旧版本后接10位数字
     */
    private static final Pattern HK_MC = Pattern.compile("^[HMhm](\\d{8}|\\d{10})$");

    /**
     * 台湾居民来往大陆通行证：卡式证8位数字；旧版本10位数字，或8位数字加括号内的签发次数码
     */
    private static final Pattern TW = Pattern.compile("^(\\d{8}|\\d{10}|\\d{8}[(（][A-Za-z0-9]{1,2}[)）])$");

    private IDCardUtils() {
    }

    /**
     * 居民身份证号码：18位（省级代码、出生日期、校验码均须正确），或旧的15位（出生年份为19yy）
     */
    public static boolean checkIDCard(String idCard) {
        if (idCard == null) {
            return false;
        }
        String value = idCard.trim();
        if (ID18.matcher(value).matches()) {
            // Digits 1-2 are the province, 7-14 the yyyyMMdd birth date and 18 the check code,
            // which is compared upper-cased so that x equals X.
            return PROVINCE.matcher(value.substring(0, 2)).matches()
                    && isValidBirth(value.substring(6, 14))
                    && Character.toUpperCase(value.charAt(17)) == checkCode(value);
        }
        if (ID15.matcher(value).matches()) {
            // The 15-digit form holds a six-digit yyMMdd birth date, read as 19yy.
            return PROVINCE.matcher(value.substring(0, 2)).matches()
                    && isValidBirth("19" + value.substring(6, 12));
        }
        return false;
    }

    public static boolean checkPassPort(String passport) {
        // The lookahead demands at least one digit, so ABCDE fails while AB123 passes.
        return passport != null && PASSPORT.matcher(passport.trim()).matches();
    }

    public static boolean checkHKAndMCId(String id) {
        return id != null && HK_MC.matcher(id.trim()).matches();
    }

    public static boolean checkTWId(String id) {
        return id != null && TW.matcher(id.trim()).matches();
    }

    /**
     * Weights only the first 17 characters, which the pattern has already shown to be digits. For
     * example, a weighted sum of 126 gives 126 % 11 = 5, and CHECK_CODES[5] = '7'.
     */
    private static char checkCode(String id18) {
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (id18.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES[sum % 11];
    }

    /**
     * yyyyMMdd 是真实日期、不早于1900年且不晚于今天
     */
    private static boolean isValidBirth(String yyyyMMdd) {
        try {
            // The substrings are digits here, so parseInt cannot fail. An impossible date such as
            // month 13 or February 30 makes LocalDate.of throw, and the method returns false.
            LocalDate birth = LocalDate.of(Integer.parseInt(yyyyMMdd.substring(0, 4)),
                    Integer.parseInt(yyyyMMdd.substring(4, 6)), Integer.parseInt(yyyyMMdd.substring(6, 8)));
            return birth.getYear() >= 1900 && !birth.isAfter(LocalDate.now());
        } catch (DateTimeException e) {
            return false;
        }
    }
}
