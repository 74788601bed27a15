// Stand-in for the platform's message-service StringUtil: null-safe emptiness checks.
package kd.bos.message.service.pa.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
