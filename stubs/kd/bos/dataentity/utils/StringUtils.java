// Stand-in for the host platform: string helpers of the data layer.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotBlank(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
