// Stand-in for the host platform: what to show when a bill form is opened.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private String caption;
    private BillOperationStatus billStatus;
    private Object pkId;

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
