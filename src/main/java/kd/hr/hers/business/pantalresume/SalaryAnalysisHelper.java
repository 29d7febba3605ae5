/*
 * Formats a person's data for the pay analysis part of the resume page: salary adjustment rows as
 * text, a higher or lower label against the pay benchmark, years since a date, and bar series
 * styling. The methods share no state, and each works only from its arguments or from one query.
 */
package kd.hr.hers.business.pantalresume;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class SalaryAnalysisHelper {

    /** 从 hers_salaryadjrec（薪资调整） 单据中获取到人员对应的调薪数据*/
    public static List<List<String>> getSalaryAdjustmentData(String personId){
        HRBaseServiceHelper salaryAdjHelper = new HRBaseServiceHelper("hers_salaryadjrec_data");
        QFilter salryAdjFilter = new QFilter("personid", "=", personId);
        DynamicObject[] salaryDynamicObjs = salaryAdjHelper.query(
                "salaryadjreasonid.id, salaryadjreasonid.name, effectivedate, adjrange",
                new QFilter[]{salryAdjFilter},
                "effectivedate desc");
        // Rows come newest first, since the query sorts by effective date descending.
        List<List<String>> salaryAdjustmentList = new ArrayList<>(10);
        /*salaryAdjustmentList = 2-dimensional List
          List<String> adjList = [OnboardingName, +32.00%, 2014-10-1]*/
        for (DynamicObject obj : salaryDynamicObjs) {
            List<String> adjList = new ArrayList<>();
            // 入职 OnboardingName
            adjList.add(obj.getString("salaryadjreasonid.name"));
            // 调薪比例
            BigDecimal adjustRange = obj.getBigDecimal("adjrange").setScale(2, BigDecimal.ROUND_UP);  // e.g. +32.00%
            // The plus sign is added by hand because BigDecimal prints only a minus, so zero gives
            // "+0.00%". ROUND_UP rounds away from zero, e.g. -1.234 becomes -1.24%.
            if (adjustRange.compareTo(BigDecimal.ZERO) >= 0) {
                adjList.add("+" + obj.getBigDecimal("adjrange").setScale(2, BigDecimal.ROUND_UP) + "%"); // e.g. +32.00%
            } else {
                adjList.add(obj.getBigDecimal("adjrange").setScale(2, BigDecimal.ROUND_UP) + "%"); // e.g. -32.00%
            }
            // effectivedate
            Date date = obj.getDate("effectivedate");
            // The date is written as year, month and day joined by hyphens.
            adjList.add(HRDateTimeUtils.getYear(date) + "-" + HRDateTimeUtils.getMonth(date) + "-" + HRDateTimeUtils.getDay(date));
            // add to the 2-dimensional list
            salaryAdjustmentList.add(adjList);
        }
        return salaryAdjustmentList;
    }

    /** 人事简历 薪酬分析 模块 当前实际薪酬 同 薪酬基准 比较*/
    public static void labelHigherOrLowerJudgement(Label label, Image img, String input) {
        // Only "0" and "1" are recognised; any other input shows the unknown text and a neutral
        // image.
        if (HRStringUtils.equals("0",input)) {
            // 低于
            label.setText(ResManager.loadKDString("低于", "SalaryAnalysisHelper_0", "hr-hers-business", new Object[0]));
            img.setUrl("/icons/pc/other/lower.png");
        } else if (HRStringUtils.equals("1",input)){
            // 高于
            label.setText(ResManager.loadKDString("高于", "SalaryAnalysisHelper_1", "hr-hers-business", new Object[0]));
            img.setUrl("/icons/pc/other/higher.png");
        } else {
            // 未知
            label.setText(ResManager.loadKDString("未知", "SalaryAnalysisHelper_2", "hr-hers-business", new Object[0]));
            img.setUrl("/images/pc/emotion/emotional_danju_120_120.png");
        }
    }
    /** 计算输入日期到当前日期相隔的年数，年份差加上折算成年的月份差（保留一位小数） */
    public static String yearDistanceCalcuate(String inputDate) throws ParseException {
        // An unparsable input raises ParseException to the caller.
        Date inDate = HRDateTimeUtils.parseDate(inputDate);
        Date currentDate = new Date();
        // Only year and month are used, so days are ignored. A date earlier in the current month
        // gives "0.0", and a date in a later year gives a negative value.
        BigDecimal yearDistance = new BigDecimal(HRDateTimeUtils.getYear(currentDate) - HRDateTimeUtils.getYear(inDate));
        // The signed month gap is added. E.g. input in November 2020 with today in March 2024 gives
        // 4 - 8/12, so "3.3".
        BigDecimal monthDistance = new BigDecimal(HRDateTimeUtils.getMonth(currentDate) - HRDateTimeUtils.getMonth(inDate));
        // The month part is rounded half up to one decimal, e.g. -8 months gives -0.7.
        monthDistance = monthDistance.multiply(BigDecimal.valueOf(1 / 12.0)).setScale(1, BigDecimal.ROUND_HALF_UP);
        // The sum keeps one decimal place, since the month part has scale one.
        String result = yearDistance.add(monthDistance).toString();
        return result;
    }
    /** 设置堆叠柱状图样式 */
    public static void createHistogramStack(BarSeries series, String color, Number data){
        // Each call styles the series and appends one data point, so calling it twice on a series
        // adds two points.
        series.setColor(color);
        series.setLabel(null);
        // Every series given this same stack name is drawn piled into one bar.
        series.setStack("stack");
        // set bar chart width
        series.setBarWidth("100px");
        // set data for chart
        series.addData(data);
    }
}
