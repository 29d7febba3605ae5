// Stand-in for the host platform: the workflow engine; process instances are wf_processinstance rows.
package kd.bos.workflow.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class WorkflowService {
    private final RuntimeService runtimeService = new RuntimeService();

    public RuntimeService getRuntimeService() {
        return runtimeService;
    }

    /** The running processes: a wf_processinstance row (its id, businesskey = the bill id) per process. */
    public static class RuntimeService {
        /** The id of the process bound to this business key, or null when there is none. */
        public Long getProcInstIdByBusKey(String businessKey) {
            for (DynamicObject row : ORM.Store.query("wf_processinstance",
                    new QFilter[] {new QFilter("businesskey", "=", businessKey)}, "id", 1)) {
                return DynamicObject.toLong(row.getPkValue());
            }
            return null;
        }
    }
}
