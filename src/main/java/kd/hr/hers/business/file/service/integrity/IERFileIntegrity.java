package kd.hr.hers.business.file.service.integrity;

import java.util.List;
import java.util.Map;

/**
 * 档案完整度
 *
 */
public interface IERFileIntegrity {
    /**
     * 根据人获取档案完整度当前生效值
     *
     * @param personId 人员ID
     * @return 人员完整值
     */
    String getTotalComResultByCurrent(Long personId);

    /**
     * 根据人获取档案完整度当前生效值 （批量）
     *
     * @param personIdList 人员ID
     * @return key=人员ID，value=人员完整度值
     */
    Map<Long, Object> getTotalComResultByCurrent(List<Long> personIdList);

    /**
     * 根据人获取档案完整度最新值
     *
     * @param personId 人员ID
     * @return 人员完整值
     */
    String getTotalComResultByFuture(Long personId);

    /**
     * 根据人获取档案完整度最新值（批量）
     *
     * @param personIdList 人员ID
     * @return key=人员ID，value=人员完整度值
     */
    Map<Long, Object> getTotalComResultByFuture(List<Long> personIdList);

    /**
     * 根据人获取档案表格完整度当前生效值
     *
     * @param personId 人员ID
     * @return key = 属性标识，value = 当前值
     */
    Map<String, Object> getDiffEntityComResultByCurrent(Long personId);

    /**
     * 根据人获取档案表格完整度最新值
     *
     * @param personId 人员ID
     * @return key = 属性标识，value = 最新值
     */
    Map<String, Object> getDiffEntityComResultByFuture(Long personId);

    /**
     * 根据人获取档案表格完整度当前生效值（批量）
     *
     * @param personIdList 人员ID
     * @return Map key=人员ID, value=key=实体标识value=当前完整值
     */
    Map<Long, Map<String, Object>> getDiffEntityComResultByCurrent(List<Long> personIdList);

    /**
     * 根据人获取档案表格完整度最新值（批量）
     *
     * @param personIdList 人员ID
     * @return Map key=人员ID, value=key=实体标识value=最新完整值
     */
    Map<Long, Map<String, Object>> getDiffEntityComResultByFuture(List<Long> personIdList);

    /**
     * 计算（若有）完整度当前生效值
     *
     * @param personId 人员ID
     */
    void calculateDiffEntityComResultByCurrent(Long personId);

    /**
     * 计算（若有）完整度最新值
     *
     * @param personId 人员ID
     */
    void calculateDiffEntityComResultByFuture(Long personId);

    /**
     * 计算（若有）完整度当前生效值及最新值
     *
     * @param personId 人员ID
     */
    void calculatePersonComResult(Long personId);

    /**
     * 计算（若有）完整度当前生效值
     *
     * @param personIdList 人员ID集合
     */
    void calculateDiffEntityComResultByCurrent(List<Long> personIdList);

    /**
     * 计算（若有）完整度最新值
     *
     * @param personIdList 人员ID集合
     */
    void calculateDiffEntityComResultByFuture(List<Long> personIdList);

}
