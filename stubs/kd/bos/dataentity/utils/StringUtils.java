// Stand-in for the platform's data-entity StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNotBlank(String s) {
        return s != null && !s.isBlank();
    }
}
