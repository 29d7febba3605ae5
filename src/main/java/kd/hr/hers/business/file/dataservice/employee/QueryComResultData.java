/*
 * Reads completion-result data for reports. Queryempposorgrel loads person and admin-org pairs
 * from hers_empposorgrel. queryComResultByHrbuAndAdmorg reads hers_comresult rows, narrowed by
 * optional business-unit, admin-org and plan id lists. getItemAvgCom then averages the comavgitem
 * values of result rows per item name, keeping only the items listed for a plan. Its plan list is
 * a list of maps keyed "completeitem", the shape that QueryCompleteItemData.queryCompleteItem
 * builds.
 */
package kd.hr.hers.business.file.dataservice.employee;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryComResultData {
    public static DynamicObject[] Queryempposorgrel() {

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empposorgrel");
        String selectProperties = "person,adminorg";
        // An empty filter array applies no condition, so every relation row is loaded.
        QFilter[] filters = new QFilter[]{};
        DynamicObject[] dys = helper.query(selectProperties, filters);
        if(null != dys){
            return dys;
        }

        return null;
    }

    /**
     * 根据业务单位（最新）和行政组织（人员任职经历）查询完成情况结果表信息
     */
    public static DynamicObject[] queryComResultByHrbuAndAdmorg(List<Long> hrbuIds, List<Long> adminorgIds, Long[] complanIds) {

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_comresult");
        String selectProperties = "person,hrbu,adminorg,complan,comitem,comitemresult,comresult,istotal,endtime";
        // The 1 = 1 condition is a neutral base that the optional filters are and-ed onto; with
        // all three inputs absent, every result row comes back.
        QFilter filter = new QFilter("1", "=", 1);
        // hrbuIds and adminorgIds are skipped only when null, so an empty list still adds an in
        // condition; complanIds is also skipped when its array is empty.
        if(null != hrbuIds){
            QFilter hrbuFilter = new QFilter("hrbu", "in", hrbuIds);
            filter.and(hrbuFilter);
        }

        if (null != adminorgIds){
            QFilter admorgFilter = new QFilter("adminorg", "in", adminorgIds);
            filter.and(admorgFilter);
        }

        if (null != complanIds && complanIds.length > 0) {
            QFilter complanFilter = new QFilter("complan", "in", complanIds);
            filter.and(complanFilter);
        }

        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] dys = helper.query(selectProperties, filters);
        if(null != dys){
            return dys;
        }
        return null;
    }


    /**
     * @Description 取员工所属方案项的平均完成比例
     **/
    public static List<Map.Entry<String, BigDecimal>> getItemAvgCom(List<Map<String, Object>> complanItemList, DynamicObject[] dysCompleteItem) {

        if (complanItemList.size() == 0){
            return null;
        }
        // Each plan row must hold a Long under completeitem or this cast fails; the set makes the
        // membership test below constant-time.
        Set<Long> completeItemSet = complanItemList.stream().map(rowData -> (Long) rowData.get("completeitem")).collect(Collectors.toSet());
        Map<String, BigDecimal> itemSumMap = new HashMap<String, BigDecimal>();
        Map<String, Integer> itemCount = new HashMap<String, Integer>();
        for (DynamicObject itemData : dysCompleteItem) {

            DynamicObject itemDy = itemData.getDynamicObject("comitem");
            // Result rows with no linked item are ignored.
            if(itemDy == null) {
                continue;
            }
            Long itemId = itemDy.getLong("id");
            if (completeItemSet.contains(itemId)) {
                BigDecimal comavgitem = itemData.getBigDecimal("comavgitem");
                // Sums and counts are keyed by item name, so distinct items sharing a name are
                // averaged together. Example: comavgitem 0.5 and 1.0 for one item give sum 1.5 and
                // count 2, later 0.750000.
                String itemName = itemData.getString("comitem.name");
                if (itemSumMap.containsKey(itemName)){
                    BigDecimal itemSum = itemSumMap.get(itemName);
                    itemSumMap.put(itemName, itemSum.add(comavgitem));
                    Integer count = itemCount.get(itemName);
                    itemCount.put(itemName, count + 1);
                } else {
                    itemSumMap.put(itemName, comavgitem);
                    itemCount.put(itemName, 1);
                }
            }
        }

        // Null, not an empty list, is returned when no result row matched the plan's items, just
        // as for an empty plan list.
        if(itemSumMap.size() == 0){
            return null;
        }

        for (Map.Entry<String, BigDecimal> itemEntry : itemSumMap.entrySet()) {
            String itemName = itemEntry.getKey();
            Integer count = itemCount.get(itemName);
            BigDecimal sum = itemEntry.getValue();
            // The quotient has scale 6 and is rounded half-even. Example: a sum of 2.50 over 3 rows
            // gives 0.833333.
            itemEntry.setValue(sum.divide(new BigDecimal(count), 6, RoundingMode.HALF_EVEN));
        }

        // The entries come from a HashMap, so their order is unspecified; a caller that needs a
        // ranking has to sort them.
        return new ArrayList<Map.Entry<String, BigDecimal>>(itemSumMap.entrySet());

    }


}
