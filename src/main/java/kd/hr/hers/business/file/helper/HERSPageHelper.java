/*
 * Finds the bos_formmeta row whose number equals the view's entity id and returns the number of
 * its parentid reference, which identifies the form that this extension form is built on.
 */
package kd.hr.hers.business.file.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HERSPageHelper {
    /**
     * 获取扩展表单的父表单标识
     * @param view
     * @return
     */
    public static String getExtendFormKey(IFormView view){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject extendObject = helper.queryOne("parentid", new QFilter[]{new QFilter("number", "=", view.getEntityId())});
        return extendObject.getString("parentid.number");
    }
}
