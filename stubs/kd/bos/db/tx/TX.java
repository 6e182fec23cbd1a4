// Stand-in for the host platform: transactions over the in-memory store, one open chain a thread.
package kd.bos.db.tx;

public class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    /**
     * A write in an open transaction hands in how to undo it, in case the transaction is not committed.
     */
    public static void onRollback(Runnable undo) {
        TXHandle handle = CURRENT.get();
        if (handle != null) {
            handle.undos.add(0, undo);
        }
    }
}
