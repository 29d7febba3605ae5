// Stand-in for the host platform: what to show when a bill form is opened.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public void setCaption(String caption) {
    }

    public void setBillStatus(BillOperationStatus billStatus) {
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
