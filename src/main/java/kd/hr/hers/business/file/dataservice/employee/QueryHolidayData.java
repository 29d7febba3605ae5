/*
 * Turns an employee's leave records into chart data for one year, either the current year ("0",
 * also the default for an empty value) or the previous one ("1"). gatherFilterByYear builds the
 * query condition that selects leave inside the year or crossing the new-year boundary. For each
 * loaded record, getRealDate clips a cross-year leave to the chosen year and recomputes its day
 * count. getCategoryDays sums those days per category for showPieChart, while getMonthDays spreads
 * them over calendar months, with setMiddleMonth filling whole months in between, for
 * showPointLineChart.
 */
package kd.hr.hers.business.file.dataservice.employee;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

public class QueryHolidayData {

    /**
     * Bounds the line-chart loop, which plots one point for each month from 1 to 12.
     */
    public static final int MONTH_MAX = 12;
    public static final int DAY_MAX = 31;
    public static final int ONE = 1;
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    public static final String LEAVELENGTH = "leavelength";
    /**
     * Holds the same text as the monthMap key that setMiddleMonth writes into its result map.
     */
    public static final String DATAMAP = "monthMap";

    /**
     * Twelve localized month names in calendar order; index 0 is January, matching the order in
     * which showPointLineChart adds points.
     */
    private static final String[] xData = new String[]{ResManager.loadKDString("一月","QueryHolidayData_1",
            "hr-hers-business"), ResManager.loadKDString("二月","QueryHolidayData_2",
            "hr-hers-business"), ResManager.loadKDString("三月","QueryHolidayData_3","hr-hers-business"),
            ResManager.loadKDString("四月","QueryHolidayData_4","hr-hers-business"),
            ResManager.loadKDString("五月","QueryHolidayData_5","hr-hers-business"),
            ResManager.loadKDString("六月","QueryHolidayData_6","hr-hers-business"),
            ResManager.loadKDString("七月","QueryHolidayData_7","hr-hers-business"),
            ResManager.loadKDString("八月","QueryHolidayData_8","hr-hers-business"),
            ResManager.loadKDString("九月","QueryHolidayData_9","hr-hers-business"),
            ResManager.loadKDString("十月","QueryHolidayData_10","hr-hers-business"),
            ResManager.loadKDString("十一月","QueryHolidayData_11","hr-hers-business"),
            ResManager.loadKDString("十二月","QueryHolidayData_12","hr-hers-business")};
    //饼图颜色
    private static final String[] pieColor = new String[]{"#5E80EB","#2EC6C8","#84A2FB","#FC8555","#f845f1","#ad46f3",
            "#5045f6","#4777f5","#44aff0","#45dbf7","#f6d54a","#f69846","#ff4343"};

    /**
     * @Description 聚合查询条件
     **/
    public static QFilter gatherFilterByYear(String showYear){

        // Here any value other than "0" selects the previous year, while getRealDate only clips
        // for exactly "0" or "1".
        if (HRStringUtils.isEmpty(showYear)) {
            showYear = "0";
        }

        // Each Calendar starts at the current moment; set changes only the date, and the time of
        // day is later dropped by the yyyy-MM-dd format.
        Calendar dateMaxLimit = Calendar.getInstance();
        Calendar dateMinLimit = Calendar.getInstance();
        Calendar middleDate = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        //如果是查询本年度的休假情况，则查询本年度第一天到本年度最后一天的数据
        if (HRStringUtils.equals("0",showYear)){
            dateMaxLimit.set(current.get(Calendar.YEAR), Calendar.DECEMBER, 31);
            dateMinLimit.set(current.get(Calendar.YEAR), Calendar.JANUARY, 1);
        }else {//去年年度数据
            //如果查询上个年度休假情况，则因为跨年的数据需要查询，所以查询范围比上年年初1月1日到上年年末的12月31日，还要更宽一点
            dateMaxLimit.set(current.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
            // These bounds are exactly the previous calendar year; the wider reach for leave
            // spanning the new year comes from the cross-year clause added below.
            dateMinLimit.set(current.get(Calendar.YEAR) - 1, Calendar.JANUARY, 1);
        }
        // The conditions compare against yyyy-MM-dd strings, so matching is by calendar day only.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        QFilter startFilter = new QFilter(STARTDATE, ">=", format.format(dateMinLimit.getTime()));//起始时间大于等于1月1日
        QFilter endFilter = new QFilter(ENDDATE, "<=", format.format(dateMaxLimit.getTime()));//结束时间小于等于12月31日
        //考虑跨年度问题
        middleDate.set(current.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
        // The clone keeps middleDate at 31 December while nextYearStart moves one day on to 1
        // January of the current year.
        Calendar nextYearStart = (Calendar) middleDate.clone();
        nextYearStart.add(Calendar.DATE, 1);
        //起始时间小于等于去年12月31日 并且 结束时间大于等于今年1月1日
        QFilter beforeMiddle = new QFilter(STARTDATE, "<=", format.format(middleDate.getTime()));
        QFilter afterMiddle = new QFilter(ENDDATE, ">=", format.format(nextYearStart.getTime()));
        // The and/or calls are applied in this order so the condition reads: (start >= 1 Jan and
        // end <= 31 Dec of the chosen year) or (start <= last 31 Dec and end >= this 1 Jan).
        // Example: leave from 28 December to 3 January of the next year matches in both years
        // through the second clause.
        startFilter.and(endFilter);
        beforeMiddle.and(afterMiddle);
        startFilter.or(beforeMiddle);
        //返回总查询条件
        return startFilter;
    }

    /**
     * @Description 处理跨年度的数据时，根据不同选项，更新数据 （startdate，enddate,leavelength）
     **/
    public static Map<String, Object> getRealDate(DynamicObject leaveData, String showYear) {

        Calendar current = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // leavelength must be present; intValue drops any fraction, so 2.5 days counts as 2.
        BigDecimal length = (BigDecimal) leaveData.get(LEAVELENGTH);
        //休假时间 天
        Integer leaveLength = length.intValue();
        startDate.setTime((Date) leaveData.get(STARTDATE));
        endDate.setTime((Date) leaveData.get(ENDDATE));
        int startYear = startDate.get(Calendar.YEAR);
        int endYear = endDate.get(Calendar.YEAR);
        //本年度数据 时间和假期都按实际情况录入
        //去年年度数据 截取到去年年末 ，时间和假期也都计算截取后的时间和假期。
        //需要获取该假期在对应年度的情况，因此需要更换显示的假期的起始时间和结束时间
        //如果查询本年度的休假记录
        if (startYear != endYear && HRStringUtils.equals(showYear, "0")) {
            //本年度的休假记录，时间从本年年初到假期结束时间。
            leaveLength = endDate.get(Calendar.DAY_OF_YEAR);
            // Example: leave from 28 December to 3 January viewed for the current year gets length
            // 3, the day-of-year of 3 January, and starts on 1 January; the time of day is kept.
            startDate.set(current.get(Calendar.YEAR), Calendar.JANUARY, 1);
        }
        //如果查询上个年度休假情况
        if (startYear != endYear && HRStringUtils.equals(showYear, "1")) {
            //前一年的跨度的情况，时间为从假期开始时间到上一年年末。
            leaveLength = leaveLength - endDate.get(Calendar.DAY_OF_YEAR);
            // Example: the same leave with length 7 viewed for the previous year gets 7 minus 3 =
            // 4 days, 28 to 31 December, and ends on 31 December. Leave within a single year, or
            // any other showYear value, passes through unchanged.
            endDate.set(current.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
        }
        Map<String, Object> returnData = new HashMap<>();
        returnData.put(STARTDATE, startDate);
        returnData.put(ENDDATE, endDate);
        returnData.put(LEAVELENGTH, leaveLength);
        return returnData;
    }


    /**
     * @Description 获取假期分类天数
     **/
    public static Map<String, Integer> getCategoryDays(DynamicObject[] totalData, String showYear) {
        // Maps each category name to its total clipped days for the chosen year.
        Map<String, Integer> categoryMap = new HashMap<>();
        if (HRStringUtils.isEmpty(showYear)) {
            showYear = "0";
        }

        for (DynamicObject data : totalData) {
            Map<String, Object> realDate = getRealDate(data, showYear);
            // The clipped length, not the stored leavelength, is what gets summed, so cross-year
            // leave counts only its part in the chosen year.
            Integer leavelength = (Integer) realDate.get(LEAVELENGTH);
            // Categories are grouped by display name; two records of one category with 3 and 2
            // days give 5.
            String categoryName = data.getString("category.name");
            //分类下没有数据，直接将天数放入Map<String, Integer>中
            if(categoryMap.get(categoryName) == null){
                categoryMap.put(categoryName,leavelength);
            }else {//已经存储了该分类的数据
                //在原有天数上加上此处分类的假期天数
                Integer haveCategory = categoryMap.get(categoryName);
                categoryMap.put(categoryName,haveCategory + leavelength);
            }
        }
        return categoryMap;
    }


    /**
     * @Description 获取对应月份的天数
     **/
    public static Map<Integer, Integer> getMonthDays(DynamicObject[] totalData, String showYear){
        // Maps month numbers 1 to 12 to total leave days; months without leave are absent, not
        // zero.
        Map<Integer, Integer> monthMap = new HashMap<>();
        if (HRStringUtils.isEmpty(showYear)) {
            showYear = "0";
        }
        //遍历totalData，将数据归类放在monthMap中
        for (DynamicObject data : totalData) {
            // Dates come from getRealDate, so a cross-year leave has already been clipped into one
            // year and months can be compared by number alone.
            Map<String, Object> realDate = getRealDate(data, showYear);
            Calendar startDate = (Calendar) realDate.get(STARTDATE);
            Calendar endDate = (Calendar) realDate.get(ENDDATE);
            Integer leavelength = (Integer) realDate.get(LEAVELENGTH);
            //本月份的起始月份
            int startMonth = startDate.get(Calendar.MONTH) + 1;
            //本月度结束月份
            int endMonth = endDate.get(Calendar.MONTH) + 1;
            //判断起始与结束是否都在同一个月
            if (startMonth == endMonth) {
                //直接将天数置入startMonth中
                if(monthMap.get(startMonth) == null){
                    monthMap.put(startMonth,leavelength);
                }else {//已经存储了本年度本月的数据
                    //在原有天数上加上此处的假期天数
                    Integer haveDay = monthMap.get(startMonth);
                    monthMap.put(startMonth,haveDay + leavelength);
                }
            }else{//如果跨月份，如2月份某一天到4月份某一天，对各月份天数处理
                // The first month gets the days from the start date to the month end, inclusive.
                // Example: a start on 27 February in a non-leap year gives 28 - 27 + 1 = 2.
                int actualMaximum = startDate.getActualMaximum(Calendar.DATE);//当前时间月份的最大天数
                int dayNumber = startDate.get(Calendar.DAY_OF_MONTH);//当前时间月份的第几天数

                int startDay = actualMaximum - dayNumber + 1;//起始月份的实际天数（包含起始当天+1）

                if(monthMap.get(startMonth) == null){
                    monthMap.put(startMonth,startDay);
                }else {//已经存储了本年度本月的数据
                    //在原有天数上加上此处的假期天数
                    Integer startHaveDay = monthMap.get(startMonth);
                    monthMap.put(startMonth,startHaveDay + startDay);
                }

                //处理中间月份
                int differMonth = endMonth - startMonth;//如果结束月份大于起始月份，则包含了中间月份
                // The clone lets setMiddleMonth step month by month without moving startDate.
                Calendar middle = (Calendar) startDate.clone();
                //得出结果集，里面包含monthMap和剩余天数
                Map<String, Object> middleData = setMiddleMonth(monthMap, leavelength, differMonth, middle);
                //将monthMap更新
                monthMap = (Map<Integer, Integer>) middleData.get("monthMap");
                //经过中间月份，剩余的天数
                leavelength = (Integer) middleData.get("leavelength");
                //处理结束月份
                int endDay = leavelength - startDay;
                // endDay is what remains after the first and middle months. Example: 27 February
                // to 5 April with length 38 leaves 38 - 31 = 7 after March, and 7 - 2 = 5 for
                // April.
                if(monthMap.get(endMonth) == null){
                    monthMap.put(endMonth , endDay);
                }else {//已经存储了本年度的数据，直接将转化的天数放置对应的Map<月份 > 天数>
                    //在原有天数上加上此处的假期天数
                    Integer endHaveDay = monthMap.get(endMonth);
                    monthMap.put(endMonth,endHaveDay + endDay);
                }
            }
        }
        return monthMap;
    }


    /**
     * @Description 获取中间月份的天数
     **/
    public static Map<String, Object> setMiddleMonth(Map<Integer, Integer> monthMap, int leavelength
            , int differMonth, Calendar middle){

        // Updates monthMap in place and returns that same map with the reduced day count; the loop
        // runs differMonth - 1 times, once for each month strictly between start and end.
        Map<String, Object> returnData = new HashMap<>();
        for (int i = 1; i < differMonth; i++) {
            // Moving a 31st forward clamps the day to the shorter month's end, which leaves the
            // month number right for the lookups below.
            middle.add(Calendar.MONTH, 1);
            // Each middle month counts as fully taken, so its whole length is added and subtracted
            // from the remaining days; 31 for March, 28 or 29 for February.
            int fullMonthDay = middle.getActualMaximum(Calendar.DATE);
            int middleMonth = middle.get(Calendar.MONTH) + 1;
            if(monthMap.get(middleMonth) == null){//两个月之间的月份中间的天数
                monthMap.put(middleMonth , fullMonthDay);
                leavelength = leavelength - fullMonthDay;
            }else {//已经存储了，直接将转化的天数放置对应的Map<月份 > 天数>
                //在原有天数上加上此处的假期天数
                Integer haveDay = monthMap.get(middleMonth);
                monthMap.put(middleMonth,haveDay + fullMonthDay);
                leavelength = leavelength - fullMonthDay;
            }
        }
        returnData.put("monthMap", monthMap);
        returnData.put("leavelength", leavelength);
        return returnData;
    }


    /**
     * @Description 月份折线统计图
     **/
    public static void showPointLineChart(Control lineChart, Map<Integer, Integer> monthMap){

        // Any other control type is left untouched.
        if(lineChart instanceof PointLineChart) {
            //把控件成功转型为PointLineChart
            PointLineChart pointlineChart = (PointLineChart) lineChart;
            //坐标轴Y轴信息
            Axis yAxis = pointlineChart.createYAxis(ResManager.loadKDString("天数",
                    "QueryHolidayData_0","hr-hers-business"), AxisType.value);
            pointlineChart.setShowTooltip(true);
            Integer maxDay;
            Collection<Integer> values = monthMap.values();
            // Sorting the Integer values ascending puts the busiest month's total last.
            Object[] mapValues = values.toArray();
            //获取当前员工请假的月份数据中最大天数
            Arrays.sort(mapValues);
            //排序后的最后一个数是最大的数
            if (mapValues.length == 0) {
                // With no leave the map is empty, and the scale falls back to the smallest tier, 0
                // to 5.
                maxDay = 5;
            } else {
                maxDay = Integer.parseInt(mapValues[mapValues.length - 1].toString());
            }
            //根据拿到的最大天数进行数据填充(Y轴)
            if (maxDay > 15) {
                //如果最大请假天数大于15天则Y轴上填充为：0 7 14 21 28 35
                yAxis.setMax(35);
                // Example: a busiest month of 16 days picks this tier; 15 days falls to the 0 to
                // 15 tier.
                yAxis.setMin(0);
                yAxis.setInterval(7);
            } else if (maxDay > 5) {
                //如果最大请假天数大于5天且不大于15天则Y轴上填充为 0 5 10 15
                yAxis.setMax(15);
                yAxis.setMin(0);
                yAxis.setInterval(5);
            } else {
                //如果最大请假天数不大于5天则Y轴上填充为 0 1 2 3 4 5
                yAxis.setMax(5);
                yAxis.setMin(0);
                yAxis.setInterval(1);
            }
            //坐标轴X轴信息
            Axis xAxis = pointlineChart.createXAxis(ResManager.loadKDString(
                    "月份","QueryHolidayData_13",
                    "hr-hers-business"), AxisType.category);
            //X轴默认数据填充是12个月
            xAxis.setCategorys(xData);
            //数据区域信息以及颜色
            LineSeries lineSeries = pointlineChart.createLineSeries(ResManager.loadKDString(
                    "本月休假时间","QueryHolidayData_14",
                    "hr-hers-business"));
            lineSeries.setColor("#87BDFF");
            // Absent months are plotted as 0, so the series always has twelve points aligned with
            // the month categories.
            for (int i = 1; i <= MONTH_MAX; i++) {
                if (monthMap.get(i) == null) {
                    lineSeries.addData("", 0, "#821eff");
                } else {
                    lineSeries.addData("", monthMap.get(i), "#821eff");
                }
            }
            lineSeries.setLineColor("#87BDFF");
        }
    }


    /**
     * @Description 假期占比饼状统计图
     **/
    public static void showPieChart(Control pieChar, Map<String, Integer> categoryMap){

        // Any other control type is left untouched.
        if(pieChar instanceof PieChart) {
            //把控件成功转型为PieChart
            PieChart pie = (PieChart) pieChar;
            //将图例位置设置为底部
            pie.setLegendAlign(XAlign.center, YAlign.bottom);
            //设置是否显示图例
            pie.setShowLegend(true);
            //显示tooltip
            pie.setShowTooltip(true);
            //每个饼状图数据项的说明
            PieSeries pieSeries = pie.createPieSeries(ResManager.loadKDString(
                    "休假结构","QueryHolidayData_15",
                    "hr-hers-business"));
            //给饼状图添加标签
            Label label = new Label();
            label.setPosition(Position.inside);
            label.setFormatter(ResManager.loadKDString(
                    "{b}：{c}天({d}%)","QueryHolidayData_16",
                    "hr-hers-business"));
            label.setPosition(Position.insideRight);
            label.setShow(true);
            //环形
            pieSeries.setRadius("10%", "60%");
            pieSeries.setLabel(label);


            //将该员工所对应的假期各分类所占天数填充pie中
            int colorIndex = 0;
            for (Map.Entry<String, Integer> entry : categoryMap.entrySet()) {
                // Colors cycle through the 13-entry palette by modulo, so a fourteenth category
                // reuses the first color; slice order follows HashMap iteration and is
                // unspecified.
                pieSeries.addData(new ItemValue(entry.getKey(), entry.getValue(), pieColor[colorIndex % pieColor.length]));
                colorIndex++;
            }


        }
    }
}
