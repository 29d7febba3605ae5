/*
 * Combines three pass-through calls to the ERManFileService singleton with three direct queries on
 * the hers_ermanfile entity through HRBaseServiceHelper. getErmanfileStatus builds on
 * getErmanfile, and getLaborDispatchErmanFile checks for records that match a person, a status and
 * a file type.
 */
package kd.hr.hers.business.file.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.file.service.ermanfile.ERManFileService;

/**
 * 员工关系主档案服务助手
 *
 */
public class ERManFileServiceHelper {

    /**
     * 创建并生效员工关系档案
     */
    public static void addAndEffectERManFile(DynamicObject dy, long eventId) {
        ERManFileService.getInstance().addAndEffectERManFile(dy, eventId);
    }

    /**
     * 终止员工关系档案
     */
    public static void terminalERManFile(String isPrimary, Long employeeId, Long laborreltype, Long eventId, Date endDate) {
        ERManFileService.getInstance().terminalERManFile(isPrimary, employeeId, laborreltype, eventId, endDate);
    }

    /**
     * 匹配员工关系档案类型
     */
    public static long matchERFileType(String isPrimary, Long laborreltype, Long postype) {
        return ERManFileService.getInstance().matchERFileType(isPrimary, laborreltype, postype);
    }

    /**
     * 根据任职经历id查询员工关系
     *
     * @param empposId 任职经历id
     */
    public static DynamicObject getErmanfile(Long empposId) {
        HRBaseServiceHelper ermanHelper = new HRBaseServiceHelper("hers_ermanfile");
        QFilter empposFilter = new QFilter("empposrel", "=", empposId);
        // Only status, dependencytype, filetype and their name fields are selected, so other
        // properties of the returned object should not be relied on. A null result, as handled in
        // getErmanfileStatus, means no record links to that position history id.
        DynamicObject erman = ermanHelper.queryOne("status,dependencytype,dependencytype.name,filetype,filetype.name",
                new QFilter[]{empposFilter});
        return erman;
    }

    /**
     * 根据任职经历id查询员工关系状态
     *
     * @param empposId 任职经历id
     * @return 员工关系状态，未找到时为"-1"
     */
    public static String getErmanfileStatus(Long empposId) {
        DynamicObject ermanFile = getErmanfile(empposId);
        if (null == ermanFile) {
            // The value "-1" marks the no-record case so callers can tell it apart from a stored
            // status.
            return "-1";
        }
        return ermanFile.getString("status");
    }

    /**
     * 判断人员是否不存在状态为1且档案类型为fileTypeId的员工关系
     *
     * @param dyo 任职经历
     * @param fileTypeId 档案类型id
     * @return 不存在时为true
     */
    public static boolean getLaborDispatchErmanFile(DynamicObject dyo, long fileTypeId) {
        Boolean flag = false;
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfile");
        // dyo must carry person.id, and the filter matches on that person's id.
        QFilter filterPersion = new QFilter("person.id", "=", dyo.getLong("person.id"));
        QFilter filterStatus = new QFilter("status", "=", "1");
        QFilter filterLaborreltype = new QFilter("filetype.id", "=", fileTypeId);
        QFilter[] filters = {filterPersion, filterStatus, filterLaborreltype};
        DynamicObject[] dyos = hrBaseServiceHelper.query(filters);
        // Null and empty results both count as no match and give true; a single status "1" record
        // of fileTypeId for that person gives false.
        if (dyos == null || dyos.length == 0) {
            flag = true;
        }
        return flag;
    }

}
