/*
 * Rebuilds two summary tables of completeness scores from the rows of hers_comresult. saveData
 * first empties hers_resultorgstatis and hers_resultitemstatis. The overall pass then averages
 * comresult over rows with istotal "1" per hrbu, adminorg and parentorg. The item pass averages
 * comitemresult over rows with istotal "0" per those keys plus comitem. Each grouped row also gets
 * a person count from a further query on hers_comresult, and each pass writes its whole list in
 * one transaction, the overall pass running to completion before the item pass starts.
 */
package kd.hr.hers.business.file.dataservice.employee.percaculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @desc 信息完善度计算
 */
public class PerCaculateCompleteStatis {
    /**
     * Shared by both save methods to log a failure before the transaction is marked for rollback.
     */
    private static Log logger = LogFactory.getLog(PerCaculateCompleteStatis.class);

    /**
     * 保存计算结果，先清空再保存
     */
    public void saveData(){
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("hers_resultorgstatis");
        // A filter comparing the constant 1 with 1 holds for every row, so both result tables are
        // emptied before any new row is computed.
        orgHelper.deleteByFilter(new QFilter[]{new QFilter("1", QCP.equals,1)});
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("hers_resultitemstatis");
        itemHelper.deleteByFilter(new QFilter[]{new QFilter("1", QCP.equals,1)});
        // Overall results are written before item results; if the first pass throws, the item
        // table stays empty because it was already cleared above.
        queryComResultAndSave();
        queryItemComResultAndSave();
    }
    /**
     * 总体信息完善度
     */
    private void queryComResultAndSave(){
        String selectFileds="hrbu,adminorg,comresult,istotal,parentorg";
        QFilter filter = new QFilter("istotal",QCP.equals,"1");
        QFilter[] filters={filter};
        List<DynamicObject> list = new ArrayList<>(10);
        // Only istotal "1" rows feed this pass; parentorg is selected because it is part of the
        // grouping key.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("comresultstatis", "hers_comresult", selectFileds,filters,null)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_resultorgstatis");
            // Each distinct hrbu, adminorg and parentorg triple becomes one row whose comresult is
            // the average, so rows scoring 60, 80 and 100 for one triple yield 80.
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"hrbu","adminorg","parentorg"}).avg("comresult");
            try (DataSet hrbuResult = groupbyDataSet.finish()) {
                while (hrbuResult.hasNext()) {
                    DynamicObject dy = helper.generateEmptyDynamicObject();
                    Row row = hrbuResult.next();
                    Long hrbuId = row.getLong("hrbu");
                    Long adminOrgId = row.getLong("adminorg");
                    // The count is keyed by hrbu and adminorg only, so if one pair occurs under
                    // two parentorg values, both output rows carry the same combined count; this
                    // costs one extra query per grouped row.
                    int personcount = setOrgPersonCount(hrbuId,adminOrgId);
                    BigDecimal comresult = row.getBigDecimal("comresult");
                    Long parentorgId = row.getLong("parentorg");
                    dy.set("hrbu", hrbuId);
                    dy.set("adminorg", adminOrgId);
                    dy.set("comorgavg", comresult);
                    dy.set("parentorg",parentorgId);
                    dy.set("personcount", personcount);
                    // Each row takes the clock time of its own creation, so rows of one run can
                    // differ slightly.
                    dy.set("endtime",new Date());
                    list.add(dy);
                }
            }
        }
        // Runs after both data sets are closed; an empty list still reaches the save.
        saveDataToResultorgstatis(list);
    }

    /**
     * 保存总体信息完善度结果
     * @param list
     */
    public void saveDataToResultorgstatis(List<DynamicObject>  list){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_resultorgstatis");
        QFilter[] filters = new QFilter[0];
        //确保同时成功或者失败
        if(null!=list){
            int size = list.size();
            DynamicObject[] dys = new DynamicObject[size];
            for(int i=0;i<size;i++){
                DynamicObject dy = list.get(i);
                dys[i]=dy;
            }
            // The delete with an empty filter array and the save share one transaction: on any
            // exception it is marked for rollback before close, so both are undone together, and
            // the error is rethrown wrapped in a RuntimeException.
            final TXHandle txHandle = TX.required();
            try{
                helper.deleteByFilter(filters);
                helper.save(dys);
            }catch(Exception e){
                logger.error(e);
                txHandle.markRollback();
                throw new RuntimeException(e);
            }finally {
                txHandle.close();
            }
        }
    }

    /**
     * 字段信息完善度
     */
    private void queryItemComResultAndSave(){
        String selectFileds="hrbu,adminorg,comitem,comitemresult,istotal,parentorg";
        QFilter filter = new QFilter("istotal",QCP.equals,"0");
        QFilter[] filters={filter};
        List<DynamicObject> list = new ArrayList<>(10);
        // Only istotal "0" rows feed this pass; comitem joins the grouping key so each item of an
        // org gets its own row.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("comitemresultstatis", "hers_comresult", selectFileds,filters,null)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_resultitemstatis");
            // For one org and item, scores of 50 and 100 average to 75, which is stored below as
            // comavgitem.
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"hrbu","adminorg","comitem","parentorg"}).avg("comitemresult");
            try (DataSet hrbuResult = groupbyDataSet.finish()) {
                while (hrbuResult.hasNext()) {
                    DynamicObject dy = helper.generateEmptyDynamicObject();
                    Row row = hrbuResult.next();
                    Long hrbuId = row.getLong("hrbu");
                    Long adminOrgId = row.getLong("adminorg");
                    // The count comes from istotal "1" rows of the same hrbu and adminorg, not
                    // from the item rows, so every item row of an org carries the same count as
                    // that org's overall row.
                    int count = setItemPersonCount(hrbuId, adminOrgId);
                    Long comitemId = row.getLong("comitem");
                    Long parentorgId = row.getLong("parentorg");
                    BigDecimal comitemresult = row.getBigDecimal("comitemresult");
                    dy.set("hrbu",hrbuId);
                    dy.set("adminorg", adminOrgId);
                    dy.set("comitem",comitemId);
                    dy.set("parentorg",parentorgId);
                    dy.set("personcount", count);
                    dy.set("comavgitem", comitemresult);
                    dy.set("endtime",new Date());
                    list.add(dy);
                }
            }
        }
        saveToResultitemstatis(list);
    }

    /**
     * 保存字段信息完善度
     * @param list
     */
    public void saveToResultitemstatis(List<DynamicObject>  list){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_resultitemstatis");
        QFilter[] filters = new QFilter[0];
        // Works like saveDataToResultorgstatis for the item table: a null list does nothing;
        // otherwise delete and save run in one transaction that is rolled back and rethrown on
        // failure.
        if(null!=list){
            int size = list.size();
            DynamicObject[] dys = new DynamicObject[size];
            for(int i=0;i<size;i++){
                DynamicObject dy = list.get(i);
                dys[i]=dy;
            }
            final TXHandle txHandle = TX.required();
            try{
                helper.deleteByFilter(filters);
                helper.save(dys);
            }catch(Exception e){
                logger.error(e);
                txHandle.markRollback();
                throw new RuntimeException(e);
            }finally {
                txHandle.close();
            }
        }
    }

    /**
     * 设置人员信息完善度时人员数
     * @param hrbuId
     * @param adminOrgId
     * @return
     */
    private int setOrgPersonCount(Long hrbuId,Long adminOrgId) {
        // Counts istotal "1" rows of hers_comresult for the given hrbu and adminorg by loading
        // them and taking the array length, so three matching rows give 3 and none gives 0.
        String selectFileds="hrbu,adminorg,comresult,istotal";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_comresult");
        QFilter filter = new QFilter("istotal",QCP.equals,"1");
        QFilter adminFilter = new QFilter("adminorg", QCP.equals, adminOrgId);
        QFilter hrbuFilter = new QFilter("hrbu", QCP.equals, hrbuId);
        // The value returned by and is not kept; filter is then passed alone, carrying the joined
        // conditions.
        filter.and(adminFilter).and(hrbuFilter);
        QFilter[] filters={filter};
        DynamicObject[] dys = helper.query(selectFileds,filters);
        return dys.length;
    }

    /**
     * 字段信息完善度时人员数
     * @param hrbuId
     * @param adminOrgId
     * @return
     */
    private int setItemPersonCount(Long hrbuId,Long adminOrgId) {
        // Same count as setOrgPersonCount with the conditions joined in the other order; it also
        // filters on istotal "1", so both counts agree for a given hrbu and adminorg.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_comresult");
        String selectFileds="hrbu,adminorg,comitemresult,istotal";
        QFilter filter = new QFilter("istotal",QCP.equals,"1");
        QFilter adminOrgFilter = new QFilter("adminorg", QCP.equals, adminOrgId);
        QFilter hrbuFilter = new QFilter("hrbu", QCP.equals, hrbuId);
        filter.and(hrbuFilter).and(adminOrgFilter);
        QFilter[] filters={filter};
        DynamicObject[] dys = helper.query(selectFileds,filters);
        return dys.length;
    }
}
