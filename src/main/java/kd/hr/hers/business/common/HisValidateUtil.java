/*
 * Asks EmPFileChangedServiceHelper whether an employee has field changes on a given source page
 * that are still waiting for review. One check returns only the flag, and another also shows an
 * error notification on the form view. stopWhenUnchecked runs the view check and then cancels the
 * pending operation, so editing cannot go ahead until the review is done.
 */
package kd.hr.hers.business.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.servicehelper.EmPFileChangedServiceHelper;

/**
 *  字段审核判断
 */
public class HisValidateUtil {


    /**
     * 判断字段映射表字段是否有未审核的数据，列表
     * @param employeeId
     * @param originPageNumber
     * @param args
     * @return
     */
    public static boolean hasListUncheckedValue(Long employeeId, String originPageNumber, BeforeDoOperationEventArgs args) {

        boolean hasUncheckedValue = EmPFileChangedServiceHelper.hasUncheckedValue(employeeId,originPageNumber);
        return hasUncheckedValue;
    }

    /**
     * 判断字段映射表字段是否有未审核的数据，有则显示提醒
     *
     * @param employeeId
     * @param originPageNumber
     * @param view
     * @return
     */
    public static boolean hasUncheckedValue(Long employeeId, String originPageNumber, IFormView view) {

        boolean hasUncheckedValue = EmPFileChangedServiceHelper.hasUncheckedValue(employeeId,originPageNumber);
        if(hasUncheckedValue){
            view.showErrorNotification(
                    ResManager.loadKDString("该信息块中有待审核数据，为了确保数据准确性，建议先审核完成后再进行编辑",
                            "HisValidateUtil_0",
                            "hr-hers-business", new Object[0]));
        }
        return hasUncheckedValue;
    }


    public static void stopWhenUnchecked(String employeeId, String originPageNumber, IFormView view,
                                         BeforeDoOperationEventArgs args) {
        // An empty employee id returns before the parse and leaves the operation allowed.
        if(HRStringUtils.isEmpty(employeeId)){
            return;
        }
        boolean hasUncheckedValue = HisValidateUtil.hasUncheckedValue(Long.parseLong(employeeId), originPageNumber, view);
        if(hasUncheckedValue){
            // Cancelling the BeforeDoOperation event stops the operation, and hasUncheckedValue
            // has already shown the notification explaining why.
            args.setCancel(true);
            return;
        }
    }
}
