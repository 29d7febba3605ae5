// Stand-in for the host platform: a transaction scope; a rollback marked inside restores the outermost scope's store.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final Runnable onClose;

    TXHandle(Runnable onClose) {
        this.onClose = onClose;
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        onClose.run();
    }
}
