/*
 * Declares one callback that receives a form view, its data model and a label layout element, and
 * leaves the part-time status logic to implementations.
 */
package kd.hr.hers.business.parttime.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.LabelAp;

/***
 * 兼职状态计算逻辑
 */
public interface IParttimeStatusService {
    
    void handle(IFormView view, IDataModel model, LabelAp labelAp);
    
}
