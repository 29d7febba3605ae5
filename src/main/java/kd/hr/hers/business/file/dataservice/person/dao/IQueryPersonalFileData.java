/*
 * Declares read queries for personal-file data. Each returns a single field map, a list of row
 * maps, or a count. They are keyed by person id, employee position id, admin org id or a day
 * count, and the reminder queries take no arguments at all. Several overloads are marked
 * deprecated, and the doc of queryPersonBasicInfoByPersonID names queryPersonBasicInfo(Long) as
 * its replacement.
 */
package kd.hr.hers.business.file.dataservice.person.dao;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IQueryPersonalFileData {

    /**
     * 根据人员ID查询人员基础信息(该方法将废弃，换成新的查询方法queryPersonBasicInfo)
     *
     * @param personId 用户id
     * @return 人员基础信息
     */
    @Deprecated
    Map<String, Object> queryPersonBasicInfoByPersonID(Long personId);

    /**
     * 根据人员ID查询人员基础信息
     *
     * @param personId 用户id
     * @return 人员基础信息
     */
    Map<String, Object> queryPersonBasicInfo(Long personId);

    /**
     * 根据人员ID查询人员基础信息
     *
     * @param personIds 用户id集合
     * @return 人员基础信息
     */
    @Deprecated
    Map<Long, Map<String, Object>> queryPersonBasicInfo(List<Long> personIds);

    /**
     * 查询人员基础信息
     */
    @Deprecated
    Map<String, Object> queryPersonBasicInfo(Long personId, Long empPosId);


    /**
     * 查询人员相关的直接上级信息集合
     */
    @Deprecated
    List<Map<String, Object>> querySuperiorLeadersInfo(Long personId);

    /**
     * 查询负责人信息
     */
    @Deprecated
    List<Map<String, Object>> queryPersonInChargeInfo(Long adminOrgId);

    /**
     * 查询个人档案顶部信息
     */
    @Deprecated
    Map<String, Object> queryPersonalFileTopInfo(Long empPosId);

    /**
     * 查询人才标签相关信息
     */
    Map<String, Object> queryPersonTagInfo(Long personId);

    /**
     * 查询工作、联系方式及教育信息
     */
    Map<String, Object> queryWorkContactEduInfo(Long personId);

    /**
     * 查询人才派出-生日提醒信息
     */
    List<Map<String, Object>> queryBirthdayRemindInfo();

    /**
     * 查询人才派出-入职周年提醒信息
     */
    List<Map<String, Object>> queryEntryAnnRemindInfo();

    /**
     * 查询人才派出-最近入职信息
     */
    List<Map<String, Object>> queryRecentlyHiredInfo();


    /**
     *
     * @param day 查询天数
     * @return 最近入职人员信息
     */
    List<Map<String, Object>> queryRecentlyHiredInfo(String day);

    /**
     * 查询-需要完善的员工数量
     */
    int queryNeedImproveCount();

    /**
     * Takes an admin org id and two Integer values and returns a list of row maps. Nothing here
     * states how null arguments are handled.
     */
    List<Map<String, Object>> queryAdminorgSubJobCountInfo(Long adminOrgId, Integer subJobCount, Integer attValue);

    /**
     * Takes a person id and a java.util.Date and returns a single field map. It is the only lookup
     * here that combines a person id with a date.
     */
    Map<String, Object> queryQuitPersonalFileTopInfo(Long personId,Date lastDate);

    /**
     * 获取最近一条异动记录信息
     */
    Map<String, Object> queryPersonalFileTopInfoByPersonID(Long personId);
}
