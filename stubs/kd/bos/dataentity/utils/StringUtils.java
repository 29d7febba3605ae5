// Stand-in for the host platform: string checks, with phone number and e-mail format checks.
package kd.bos.dataentity.utils;

import java.util.regex.Pattern;

public class StringUtils {
    /** Optional "+country" and separator; a Chinese mobile (11 digits from 13-19) or 5-15 digits elsewhere. */
    private static final Pattern PHONE = Pattern.compile("(?:\\+?86[- ]?)?1[3-9]\\d{9}|\\+(?!86)\\d{1,4}[- ]?\\d{5,15}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Null, or text of only whitespace. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isPhoneNumberValid(String phone) {
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
