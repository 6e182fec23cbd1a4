// Stand-in for the host platform: a lock shared by all runs in this process; tryLock does not wait.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String name, String key) {
        return new DLock(name + "/" + key);
    }

    /**
     * False while another holder has the lock.
     */
    public boolean tryLock() {
        return HOLDERS.putIfAbsent(key, this) == null;
    }

    @Override
    public void close() {
        HOLDERS.remove(key, this);
    }
}
