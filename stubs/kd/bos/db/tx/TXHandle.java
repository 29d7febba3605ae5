// Stand-in for the host platform: a transaction scope; a rollback marked inside restores the store
// as it was when the outermost scope began.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final Runnable onClose;
    private boolean rollback;

    TXHandle(Runnable onClose) {
        this.onClose = onClose;
    }

    public void markRollback() {
        rollback = true;
        TX.markRollback();
    }

    boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        onClose.run();
    }
}
