/*
 * Carries one list operation through the handler chain. The plugin, the before-operation args, the
 * selected rows and the operation key are fixed at construction. ids and billStatusUnFitIds stay
 * null until the batch status stage sets them, and later stages read them.
 */
package kd.hr.hers.business.retire.service.handler;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillValidateContext {

    /**
     * Ids still eligible after the status check; the batch status stage stores its own mutable
     * list here.
     */
    private List<Long> ids;

    private List<Long> billStatusUnFitIds;

    private String operateKey;

    private AbstractFormPlugin plugin;

    /**
     * Handlers set cancel on these args to stop the operation.
     */
    private BeforeDoOperationEventArgs args;

    private ListSelectedRowCollection listSelectedRows;

    public BillValidateContext(AbstractFormPlugin plugin, BeforeDoOperationEventArgs args,
                               ListSelectedRowCollection listSelectedRows,
                               String opk) {
        this.plugin = plugin;
        this.args = args;
        this.listSelectedRows = listSelectedRows;
        this.operateKey = opk;
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public List<Long> getBillStatusUnFitIds() {
        return billStatusUnFitIds;
    }

    public void setBillStatusUnFitIds(List<Long> billStatusUnFitIds) {
        this.billStatusUnFitIds = billStatusUnFitIds;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public BeforeDoOperationEventArgs getArgs() {
        return args;
    }

    public ListSelectedRowCollection getListSelectedRows() {
        return listSelectedRows;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
