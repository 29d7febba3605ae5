/*
 * Mutable holder that carries a selection string, an end-date flag and three dynamic property
 * references between callers. It has no logic beyond its getters and setters.
 */
package kd.hr.hers.business.transfer.bean;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 变更后生效日期、变更方式和变更原因
 */
public class EffectHelperBean {
    private String selection;
    /**
     * Defaults to false until it is set.
     */
    private boolean containEnddate;
    private DynamicProperty endVarTypeProp;
    /**
     * endVarReasonProp and endVartReasonProp are two separate fields with their own accessors;
     * they differ only by the letter "t", so mixing them up reads or writes the wrong property.
     */
    private DynamicProperty endVarReasonProp;
    private DynamicProperty endVartReasonProp;

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public boolean isContainEnddate() {
        return containEnddate;
    }

    public void setContainEnddate(boolean containEnddate) {
        this.containEnddate = containEnddate;
    }

    public DynamicProperty getEndVarTypeProp() {
        return endVarTypeProp;
    }

    public void setEndVarTypeProp(DynamicProperty endVarTypeProp) {
        this.endVarTypeProp = endVarTypeProp;
    }

    public DynamicProperty getEndVarReasonProp() {
        return endVarReasonProp;
    }

    public void setEndVarReasonProp(DynamicProperty endVarReasonProp) {
        this.endVarReasonProp = endVarReasonProp;
    }

    public DynamicProperty getEndVartReasonProp() {
        return endVartReasonProp;
    }

    public void setEndVartReasonProp(DynamicProperty endVartReasonProp) {
        this.endVartReasonProp = endVartReasonProp;
    }
}
