/*
 * Reads a person's performance records and reshapes them for the resume page, then derives rating
 * counts and a trend from that shape. getPerformanceData returns parallel lists under five keys,
 * where one index is one record in ascending start-date order. The other two methods read those
 * lists and expect the keys to be present, which happens only when at least one record exists.
 */
package kd.hr.hers.business.pantalresume;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PerformanceHelper {
    /** 从绩效记录中获取人事简历页面的绩效信息*/
    public static Map<String, List<String>> getPerformanceData(String personId) {
        Map<String, List<String >> perfDataMap = new HashMap<>();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_performancerec_data");
        QFilter perfFilter = new QFilter("personid", "=", personId);
        // apprasialprgid 绩效考核方案; rtgnum 评级分值; rtglevel 评级等级
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query(
                "apprasialprgid.name, startdate, enddate, rtgnum, rtglevel",
                new QFilter[]{perfFilter}, "startdate asc");
        // set value
        if (!HRArrayUtils.isEmpty(dynamicObjects)) {
            perfDataMap.put("apprasialprgid", new ArrayList<>());
            perfDataMap.put("startDate", new ArrayList<>());
            perfDataMap.put("endDate", new ArrayList<>());
            perfDataMap.put("rtgnum", new ArrayList<>());
            perfDataMap.put("rtglevel", new ArrayList<>());
            for (DynamicObject dynamicObj :dynamicObjects) {
                String startDate = HRDateTimeUtils.getYear(dynamicObj.getDate("startDate")) + "-"
                        + HRDateTimeUtils.getMonth(dynamicObj.getDate("startDate"));
                String endDate = HRDateTimeUtils.getYear(dynamicObj.getDate("endDate")) + "-"
                        + HRDateTimeUtils.getMonth(dynamicObj.getDate("endDate"));
                perfDataMap.get("apprasialprgid").add(dynamicObj.getString("apprasialprgid.name"));
                perfDataMap.get("startDate").add(startDate);
                perfDataMap.get("endDate").add(endDate);
                // ROUND_UP rounds away from zero, e.g. 87.341 becomes 87.35.
                perfDataMap.get("rtgnum").add(dynamicObj.getBigDecimal("rtgnum").setScale(2, BigDecimal.ROUND_UP).toString());
                // Levels are upper-cased so they match the S, A, B and C keys counted later.
                perfDataMap.get("rtglevel").add(dynamicObj.getString("rtglevel").toUpperCase());
            }
        }
        return perfDataMap;
    }

    /**
     * input 获取到的绩效评级等级
     * @return 各绩效评级等级的数量
     */
    public static Map<String, Integer> getPerformanceCalculatedData(Map<String, List<String>> perfDataMap) {
        // Counting relies on every level being one of these four keys; S, A, B and C all appear in
        // the result even with a count of zero.
        Map<String, Integer> countRating = new HashMap<>(16);
        countRating.put("S", 0);
        countRating.put("A", 0);
        countRating.put("B", 0);
        countRating.put("C", 0);
        for (String level : perfDataMap.get("rtglevel")) {
            countRating.put(level, countRating.get(level) + 1);
        }
        return countRating;
    }
    /** 判断当前的绩效比之前的绩效结果是提升、降低，还是持平*/
    public static String getpEntryEvaluationCondition(Map<String, List<String>> perfDataMap){
        // Because the lists are ordered by start date, the last two indexes are the latest record
        // and the one before it, so at least two records are needed.
        int latestIndex = perfDataMap.get("startDate").size() - 1;
        int previousIndex = latestIndex - 1;
        BigDecimal latestData = new BigDecimal(perfDataMap.get("rtgnum").get(latestIndex));
        BigDecimal previousData = new BigDecimal(perfDataMap.get("rtgnum").get(previousIndex));
        // compareTo ignores scale. E.g. 90.00 against 85.50 returns the improved text, and equal
        // values give the unchanged text.
        if (latestData.compareTo(previousData) > 0) {
            return ResManager.loadKDString("提升", "PerformanceHelper_0", "hr-hers-business", new Object[0]);
        } else if (latestData.compareTo(previousData) < 0) {
            return ResManager.loadKDString("降低", "PerformanceHelper_1", "hr-hers-business", new Object[0]);
        } else {
            return ResManager.loadKDString("持平", "PerformanceHelper_2", "hr-hers-business", new Object[0]);
        }
    }
}
