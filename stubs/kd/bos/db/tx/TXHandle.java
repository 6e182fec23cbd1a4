// Stand-in for the host platform: a transaction; closed without commit, or marked for rollback, it undoes its writes.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    final List<Runnable> undos = new ArrayList<>();
    private final TXHandle outer;
    private boolean committed;
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
    }

    public void commit() {
        committed = true;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!committed || rollback) {
            undos.forEach(Runnable::run);
        }
        TX.CURRENT.set(outer);
    }
}
