/*
 * Static checks for a transfer intention on an employee file. They look up the file's intention
 * bill in status "B", pass the transfer-in-progress and quit checks on to
 * PersonnelChangeServiceHelper, and compare a requested transfer date with the start date of the
 * file's current position relation. The date check reads empposrel from the file, loads that
 * record's startdate, moves it to the next day's midnight, and shows an error on the given view if
 * the request falls before that moment.
 */
package kd.hr.hers.business.transfer.validator;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;

public class TransferIntenValidateHelper {

    /**
     * Finds the bill for this file id whose intentionstatus is "B". The result comes straight from
     * queryOne on the combined filter.
     */
    public static DynamicObject hasIntenBill(long erManFileId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_tranintentionbill");
        QFilter qFilterErmanFile = new QFilter("bermanfileid", "=",
                erManFileId);
        QFilter qFilter = qFilterErmanFile
                .and("intentionstatus", "=", "B");
        return hrBaseServiceHelper.queryOne(new QFilter[]{qFilter});
    }

    /**
     * 判断人员是否在调动中
     *
     * @param employeeId 人员id
     * @return true 人员在调动中
     */
    public static boolean isTransferByEmployee(long employeeId) {
        return PersonnelChangeServiceHelper.isTransferByEmployee(employeeId);
    }

    /**
     * 判断人员是否离职
     *
     * @param employeeId 人员id
     * @return true 人员离职
     */
    public static boolean isQuit(long employeeId) {
        return PersonnelChangeServiceHelper.isQuit(employeeId);
    }

    /**
     * 检查申请调动日期和岗位起始日期
     *
     * @param bermanfileid 人员档案id
     * @param tranDate     申请调动日期
     * @param view         用于显示错误提示的视图
     * @return true 验证通过 false 验证不通过
     */
    public static boolean checkTranAndPosStarDate(long bermanfileid, Date tranDate,
                                                  IFormView view) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfile");
        // Loads only the empposrel reference. Its id then selects the hers_empposorgrel record
        // that holds startdate.
        DynamicObject dy = hrBaseServiceHelper.queryOne("empposrel", bermanfileid);
        //  获取生效岗位任职记录
        HRBaseServiceHelper orgRelServiceHelper = new HRBaseServiceHelper("hers_empposorgrel");
        DynamicObject orgRelObj = orgRelServiceHelper
                .queryOne("startdate", dy.getDynamicObject("empposrel").getLong("id"));
        //判断调动申请日期与岗位起始日的前后
        // 调动申请日期<生效岗位的起始日期
        Date startDate = adjustPosStartDate(orgRelObj.getDate("startdate"));
        if (HRDateTimeUtils.dayBefore(tranDate, startDate)) {
            String afterStartDate = ResManager.loadKDString("申请调动日期应该晚于当前任职生效日期({0})，请重新选择",
                    "TransferIntenValidateHelper_0", "hr-hers-business");
            // The message shows the stored start date; the transfer date must be later than it.
            view.showErrorNotification(
                    MessageFormat.format(afterStartDate, HRDateTimeUtils.formatDate(orgRelObj.getDate("startdate"))));
            // Returns false after showing the notification so the caller can stop. The view is
            // only used on this path.
            return false;
        }
        return true;
    }

    /**
     * 调整岗位的生效开始日期，从第二天凌晨开始
     *
     * @param currentPosStartDate 当前岗位的起始日期
     * @return adjustDate
     */
    private static Date adjustPosStartDate(Date currentPosStartDate) {
        // Calendar.getInstance uses the default time zone, so midnight is taken in that zone.
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(currentPosStartDate);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.add(Calendar.DATE, 1);
        return startCal.getTime();
    }
}
