// Stand-in for the host platform: the user the flow runs for, set by the host.
package kd.bos.kflow.wrap.bos.user;

public class UserServiceUtils {

    private static volatile long currentUserId;

    public static long getCurrentUserId() {
        return currentUserId;
    }

    public static void setCurrentUserId(long userId) {
        currentUserId = userId;
    }
}
