// Stand-in for the host platform: per-thread transactions; a marked rollback restores the outermost scope's snapshot.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * A marked rollback here restores a whole-store snapshot taken at the outermost scope, where the
 * platform rolls back its database transaction.
 */
public class TX {
    private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<>();

    private static final class Scope {
        private final Map<String, Map<Long, DynamicObject>> snapshot = ORM.Store.snapshot();
        private int depth;
        private boolean rollback;
    }

    public static TXHandle required() {
        Scope scope = SCOPE.get();
        if (scope == null) {
            scope = new Scope();
            SCOPE.set(scope);
        }
        Scope opened = scope;
        opened.depth++;
        return new TXHandle(() -> {
            if (--opened.depth == 0) {
                SCOPE.remove();
                if (opened.rollback) {
                    ORM.Store.restore(opened.snapshot);
                }
            }
        });
    }

    public static TXHandle notSupported() {
        Scope outer = SCOPE.get();
        SCOPE.remove();
        return new TXHandle(() -> {
            if (outer != null) {
                SCOPE.set(outer);
            }
        });
    }

    static void markRollback() {
        Scope scope = SCOPE.get();
        if (scope != null) {
            scope.rollback = true;
        }
    }
}
