/*
 * Fills the quit handover, quit info and personal info forms and their list columns from prepared
 * data, and writes quit status back to stored bills. embedFormView builds a map for the chosen
 * child form, stores it as the custom parameter "datatransfer" and opens that form inside a
 * container; pageDataInit takes a map with the same keys and routes each key to a Label or a model
 * field. The two setListColumnValue overloads format list cells from maps keyed by row id, using
 * getDayOfYearDistance for elapsed days and getApplyStatus for status text. The update methods
 * query one row, set status code "3" or "4" by comparing the current date with an effective date,
 * and save the row again.
 */
package kd.hr.hers.business.quit;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.common.transfer.util.HERSQuitCommonUtil;

public class QuitTransactCollaHelper {

    /**
     * Used only to log a ParseException raised while getDayOfYearDistance parses a String date.
     */
    private static final Log logger = LogFactory.getLog(QuitTransactCollaHelper.class);

    /**
     * 离职交接单，离职信息，个人信息单据界面数据展示通用逻辑
     *
     * @param dataMap   待展示数据
     * @param dataModel 数据模型
     * @param formView  视图对象
     */
    public static void pageDataInit(Map<String, Object> dataMap, IDataModel dataModel, IFormView formView) {
        //获取当前环境的locale
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        // A null or empty map changes nothing on the form. Each key is both the data key and the
        // key of the control or model field it fills.
        if (null != dataMap && !dataMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                String mapKey = entry.getKey();
                switch (mapKey) {
                    // The value must be a nested Map: its "group" entry is a Map whose "name"
                    // entry maps locale ids to text. Any missing or empty level leaves the Label
                    // untouched.
                    case "quitmaintype":
                        //离职类型主类型
                        Map<String, Object> parentMap = (Map<String, Object>) dataMap.get(mapKey);
                        if (null != parentMap && !parentMap.isEmpty()) {
                            Map<String, Object> childMap = (Map<String, Object>) parentMap.get("group");
                            if (null != childMap && !childMap.isEmpty()) {
                                Map<String, Object> localeMap = (Map<String, Object>) childMap.get("name");
                                if (null != localeMap && !localeMap.isEmpty()) {
                                    // 离职类型（主类型）
                                    Label objCollLabel = (Label) formView.getControl(mapKey);
                                    // The control for this key must be a Label. If the current
                                    // locale has no entry, the Label text is set to null.
                                    objCollLabel.setText((String) localeMap.get(localeId));
                                }
                            }
                        }
                        break;
                    // Date values go into the model field of the same key rather than into a
                    // Label, so a date control formats them.
                    case "lastworkdate":
                    case "expectquitdate":
                    case "applydate":
                        //此处处理日期类型，需要赋值日期控件
                        Object date = dataMap.get(mapKey);
                        if (null != date) {
                            // 日期类型,直接给日期控件赋值即可
                            dataModel.setValue(mapKey, date);
                        }
                        break;
                    // The value must be a Boolean. true shows the localized text of resource
                    // QuitTransactCollaHelper_0 and false that of _1. A null value leaves the
                    // Label unchanged.
                    case "iscompensation":
                    case "isprotocol":
                        //此处为boolean，需要处理"是"与"否"
                        Boolean bLean = (Boolean) dataMap.get(mapKey);
                        if (null != bLean) {
                            // 补偿与经济补偿
                            Label booleanLabel = (Label) formView.getControl(mapKey);
                            if (bLean) {
                                booleanLabel.setText(ResManager.loadKDString("是", "QuitTransactCollaHelper_0", "hr-hers-business"));
                            } else {
                                booleanLabel.setText(ResManager.loadKDString("否", "QuitTransactCollaHelper_1", "hr-hers-business"));
                            }
                        }
                        break;
                    // Only this branch tolerates a missing control. getApplyType turns codes "1"
                    // to "3" into text and any other code into an empty string, so an unknown code
                    // blanks the Label.
                    case "applytype":
                        //此处为枚举，需要处理为枚举值
                        Object type = dataMap.get(mapKey);
                        if (null != type) {
                            // 申请类型
                            Label applyTypeLabel = (Label) formView.getControl(mapKey);
                            if (null != applyTypeLabel) {
                                String applyType = getApplyType(type);
                                applyTypeLabel.setText(applyType);
                            }
                        }
                        break;
                    // These keys are skipped, so their values are neither written nor cast here.
                    case "quitstatus":
                    case "barcode":
                        // 不需要在此处处理
                        break;
                    // Any other key is either plain text for a Label or a per-locale map for the
                    // model.
                    default:
                        // 其它Label控件的赋值,默认的获取方式
                        Object mapValue = dataMap.get(mapKey);
                        if (null != mapValue) {
                            // 区分多语言与非多语言控件
                            //非多语言处理
                            if (mapValue instanceof String) {
                                // A String value requires a Label control with this key. Any other
                                // control type causes a ClassCastException here.
                                Label descLabel = (Label) formView.getControl(mapKey);
                                descLabel.setText((String) mapValue);
                            } else {
                                //多语言的处理
                                Map<String, Object> targetMap = (Map<String, Object>) mapValue;
                                // Any non-String value must be a Map keyed by locale id. The text
                                // for the current locale is written to the model, or null when
                                // that locale is absent.
                                dataModel.setValue(mapKey, (String) targetMap.get(localeId));
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * 加载表单，并将业务相关数据传递到加载表单中，在加载后进行展示处理
     *
     * @param dataEntity    单据数据
     * @param targetKey     父容器视图标识
     * @param formId        表单视图ID
     * @param formView      视图对象
     */
    public static void embedFormView(DynamicObject dataEntity,String targetKey, String formId, IFormView formView) {
        // A null entity opens no form at all.
        if (null != dataEntity) {
            // The form is shown inside the parent container named by targetKey rather than as a
            // separate window, and it takes the given formId.
            FormShowParameter showParameter = new FormShowParameter();
            // 设置在父容器中
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // 将此这个容器标志设置进去,以便子界面可以获取到该容器
            showParameter.getOpenStyle().setTargetKey(targetKey);
            // 设置界面标志符号
            showParameter.setFormId(formId);
            // 处理数据传输
            switch (formId) {
                // Bill header data: number, applier, barcode, org, apply type code, apply date,
                // person and status code, each read through a reference path such as
                // "applier.name".
                case "hers_quitbillinfo":
                    Map<String, Object> billInfoMap = new HashMap<>();
                    billInfoMap.put("quitbillno", dataEntity.getString("billno"));
                    billInfoMap.put("appliername", dataEntity.getString("applier.name"));
                    billInfoMap.put("barcode",dataEntity.getString("barcode"));
                    billInfoMap.put("hrbu", dataEntity.getString("org.name"));
                    billInfoMap.put("applytype", dataEntity.getString("applytype"));
                    billInfoMap.put("applydate", dataEntity.getDate("applydate"));
                    billInfoMap.put("name", dataEntity.getString("person.name"));
                    // pageDataInit skips the "quitstatus" and "barcode" keys, so these two values
                    // reach the child form without being placed on a Label by that method.
                    billInfoMap.put("quitstatus",dataEntity.getString("quitstatus"));
                    showParameter.setCustomParam("datatransfer", billInfoMap);
                    break;
                // The direction and reason description are read as LocaleString so that every
                // language travels with the map. The reason is read as a single-language name.
                case "hers_quitpersoninfo":
                    Map<String, Object> personInfoMap = new HashMap<>();
                    personInfoMap.put("quitdirection", dataEntity.getLocaleString("quitdirection"));
                    personInfoMap.put("quitreason", dataEntity.getString("quitreason.name"));
                    personInfoMap.put("quitreasondesc", dataEntity.getLocaleString("quitreasondesc"));
                    showParameter.setCustomParam("datatransfer", personInfoMap);
                    break;
                case "hers_quitinfo":
                    Map<String, Object> quitInfoMap = new HashMap<>();
                    quitInfoMap.put("quitentryofpertag", dataEntity.getString("quitentryofpertag.name"));
                    quitInfoMap.put("quitentryoftype", dataEntity.getString("quittype.name"));
                    // The main type is not read from the entity. The quit type id is used to query
                    // hpbs_quittype for "group.name", and the returned DynamicObject is passed on
                    // under "quitmaintype".
                    DynamicObject quitMainType = dataEntity.getDynamicObject("quittype");
                    if (null != quitMainType) {
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpbs_quittype");
                        QFilter qFilter = new QFilter("id", "=", quitMainType.getLong("id"));
                        DynamicObject quitMainTypeGroup = serviceHelper.queryOne("group.name", new QFilter[]{qFilter});
                        // If no quit type row matches the id, "quitmaintype" is left out of the
                        // map.
                        if (null != quitMainTypeGroup) {
                            quitInfoMap.put("quitmaintype", quitMainTypeGroup);
                        }
                    }

                    quitInfoMap.put("expectquitdate", dataEntity.getDate("expectquitdate"));
                    quitInfoMap.put("lastworkdate", dataEntity.getDate("lastworkdate"));
                    // getBoolean values feed the Boolean cast in pageDataInit's
                    // iscompensation/isprotocol branch.
                    quitInfoMap.put("iscompensation", dataEntity.getBoolean("iscompensation"));
                    quitInfoMap.put("isprotocol", dataEntity.getBoolean("isprotocol"));
                    quitInfoMap.put("applytype", dataEntity.getString("applytype"));
                    quitInfoMap.put("compensationdesc", dataEntity.getLocaleString("compensationdesc"));
                    quitInfoMap.put("protocoldesc", dataEntity.getLocaleString("protocoldesc"));
                    quitInfoMap.put("agencydesc", dataEntity.getLocaleString("agencydesc"));
                    showParameter.setCustomParam("datatransfer", quitInfoMap);
                    break;
                // Any other formId is still shown, but with no "datatransfer" parameter.
                default:
                    break;
            }
            // The form is shown only after its custom parameters are set, because they travel
            // inside showParameter.
            formView.showForm(showParameter);
        }
    }


    /**
     * 列表列字段值的设置
     *
     * @param e              当前填装事件
     * @param dataMaps       填充的值
     */
    public static void setListColumnValue(PackageDataEvent e, Map<Long, Map<String, Object>> dataMaps) {
        // The event source must be a column descriptor. Its field key picks the formatting branch
        // below.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();

        // The row's "id" must be a Long so that it matches the keys of dataMaps. Rows with no
        // entry or an empty entry keep their default cell value.
        Long rowId = (Long) e.getRowData().get("id");
        Map<String, Object> dataMap = dataMaps.get(rowId);
        if (null != dataMap && !dataMap.isEmpty()) {
            String fieldKey = columnDesc.getFieldKey();
            switch (fieldKey) {
                // A stored "transday" Integer wins. Otherwise the days elapsed since
                // "quitapplydate" are shown; for example, an apply date 10 days earlier in the
                // current year gives 10.
                case "dealduration":
                    //离职办理时长
                    Integer day = (Integer) dataMap.get("transday");
                    if (day == null) {
                        // 无办理天数时，将出具单日期到当前时间的差值设为办理时长
                        Object applyDate = dataMap.get("quitapplydate");
                        if (null != applyDate) {
                            Integer result = getDayOfYearDistance(applyDate);
                            // getDayOfYearDistance returns null for a null or unparsable date, and
                            // the cell is then left as it is.
                            if (null != result) {
                                e.setFormatValue(result);
                            }
                        }
                    } else {
                        e.setFormatValue(day);
                    }
                    break;
                // getApplyStatus never returns null. An unknown or missing code therefore sets the
                // cell to an empty string rather than leaving it unformatted.
                case "transactstatus":
                    //离职办理状态，该状态为中文，需要做前台转换处理，后台直接传递的为代码
                    String status = getApplyStatus(dataMap.get(fieldKey));
                    if (null != status) {
                        e.setFormatValue(status);
                    }
                    break;
                // These date columns keep the grid's own formatting, so no value is taken from
                // dataMap for them.
                case "expectquitdate":
                case "actuallastworkdate":
                case "effectdate":
                case "applydate":
                    // 日期类型字段，不做处理
                    break;
                // The value must be a Date. Only the date part is shown, through
                // HRDateTimeUtils.getDateStrWithoutMin.
                case "quitapplydate":
                    //协同生成时间
                    Date date = (Date) dataMap.get(fieldKey);
                    if (null != date) {
                        //去掉时分秒
                        e.setFormatValue(HRDateTimeUtils.getDateStrWithoutMin(date));
                    }
                    break;
                // Any other column shows the dataMap value under the same key as is, when it is
                // non-null.
                default:
                    Object value = dataMap.get(fieldKey);
                    if (null != value) {
                        e.setFormatValue(value);
                    }
                    break;
            }
        }
    }


    /**
     * 列表列字段值的设置，这是col与另外一个MAP的值存在关联
     *
     * @param e              当前填装事件
     * @param dataMaps       填充的值
     * @param applierMaps   申请人信息
     */
    public static void setListColumnValue(PackageDataEvent e, Map<Long, Map<String, Object>> dataMaps, Map<Long, Map<String, Object>> applierMaps) {
        // Works like the two-argument overload, but the applier columns come from a second map
        // keyed by applier id instead of by row id.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();

        Long rowId = (Long) e.getRowData().get("id");
        Map<String, Object> dataMap = dataMaps.get(rowId);
        if (null != dataMap && !dataMap.isEmpty()) {
            String fieldKey = columnDesc.getFieldKey();
            switch (fieldKey) {
                // Comparing by toString makes an Integer 2 and a String "2" equal here. For that
                // status the cell is left unformatted; otherwise it shows the days since
                // "startdate".
                case "duration":
                    //协同办理时长
                    // 协同状态为2时不设置，否则办理时长为协同开始时间到当前时间的差
                    Object collastatus = dataMap.get("collastatus");
                    if (collastatus != null && "2".equals(collastatus.toString())) {
                        break;
                    }else {
                        Object startDate = dataMap.get("startdate");
                        if (null != startDate) {
                            Integer result = getDayOfYearDistance(startDate);
                            if (null != result) {
                                e.setFormatValue(result);
                            }
                        }
                    }
                    break;
                // The value must be a Date. The time part is dropped so that only the day is
                // shown.
                case "applydate":
                    //出具单日期，该时间为日期时间类型，需要截取日期部分
                    Object date = dataMap.get("applydate");
                    if (null != date) {
                        e.setFormatValue(HRDateTimeUtils.getDateStrWithoutMin((Date) date));
                    }
                    break;
                // The row stores only "applyerid" (a Long). The name and portrait columns are then
                // read from applierMaps under that id, using the column key as the field name.
                case "appliername":
                case "applierportarit":
                    //此处两个字段值与该行数据无直接关系
                    Long applierId = (Long) dataMap.get("applyerid");
                    if (null != applierId) {
                        Map<String, Object> applierMap = applierMaps.get(applierId);
                        if (null != applierMap && !applierMap.isEmpty()) {
                            Object value = applierMap.get(fieldKey);
                            if (null != value) {
                                e.setFormatValue(value);
                            }
                        }
                    }
                    break;
                // Columns without a branch show the row value under the same key, when it is
                // non-null.
                default:
                    Object value = dataMap.get(fieldKey);
                    if (null != value) {
                        e.setFormatValue(value);
                    }
                    break;
            }
        }
    }


    /**
     * 获取Map中存储的Set集合数据，并拼接成字符串
     *
     * @param dataMap 数据Map
     * @param setKey  Key值
     * @return 拼接后的字符串
     */
    public static String getConcatenatedString(Map<String, Object> dataMap, String setKey) {
        // Non-null elements are joined with ", " in the set's iteration order; for example, a set
        // holding "A" and "B" gives "A, B".
        StringBuilder sb = new StringBuilder();
        // The value under setKey must be a Set of Strings. A missing key yields null here, and the
        // loop is skipped.
        Set<String> dataSet = (Set<String>) dataMap.get(setKey);
        if (null != dataSet) {
            for (String data : dataSet) {
                if (null != data) {
                    // An empty builder marks the first element, which is appended without a
                    // leading separator.
                    if (HRStringUtils.isEmpty(sb.toString())) {
                        sb.append(data);
                    } else {
                        sb.append(", ").append(data);
                    }
                }
            }
        }
        // A missing set, an empty set or a set with only null elements returns null instead of an
        // empty string.
        if (!HRStringUtils.isEmpty(sb.toString())) {
            return sb.toString();
        }
        return null;
    }


    /**
     * 判断目标日期是否在基础日期之后，不精确到时分秒
     *
     * @param targetDate   目标日期
     * @param comparedDate 基础日期
     * @return 0:两个日期相同，-1 ：目标日期在之前，1：目标日期在之后
     */
    public static Integer compareBasedOnDay(Date targetDate, Date comparedDate) {
        // 获取目标日期的年，月，日
        int targetYear = HRDateTimeUtils.getYear(targetDate);
        // Only year, month and day are read, so time of day never affects the result.
        int targetMonth = HRDateTimeUtils.getMonth(targetDate);
        int targetDay = HRDateTimeUtils.getDay(targetDate);
        // 获取比较日期的年，月，日
        int comparedYear = HRDateTimeUtils.getYear(comparedDate);
        int comparedMonth = HRDateTimeUtils.getMonth(comparedDate);
        int comparedDay = HRDateTimeUtils.getDay(comparedDate);
        // 目标日期在比较日期之后
        if (targetYear > comparedYear ||
                (targetYear >= comparedYear && targetMonth > comparedMonth) ||
                (targetYear >= comparedYear && targetMonth >= comparedMonth && targetDay > comparedDay)) {
            // The fields are compared in order: a later year wins outright, then a later month
            // within a year that is not earlier, then a later day within the same year and month.
            // For example, day 20 versus day 5 of the same month returns 1.
            return 1;
        }
        // 两个日期相同
        if (targetYear == comparedYear && targetMonth == comparedMonth && targetDay == comparedDay) {
            // Equal year, month and day return 0. Every remaining case means the target day is
            // earlier, and returns -1.
            return 0;
        }
        return -1;
    }

    /**
     * 获取目标日期到当前日期的天数，该天数是在该年内，若不够一年则以天数为单位，若超过一年，则会叠加年对应的天数
     * @param targetDateObj 目标日期，该日期对应的参数值可能为String或Date
     * @return 天数差值
     */
    public static Integer getDayOfYearDistance(Object targetDateObj){
        // Accepts a String, parsed by HRDateTimeUtils.parseDate, or a Date. Other non-null types
        // fail the Date cast; only ParseException is caught below.
        try {
            Date targetDate = null;
            if (targetDateObj instanceof String) {
                targetDate = HRDateTimeUtils.parseDate((String) targetDateObj);
            } else {
                targetDate = (Date) targetDateObj;
            }
            // A null input, or a null result from parsing, returns null.
            if (null == targetDate) {
                return null;
            } else {
                // 目标日期的年
                int targetYear = HRDateTimeUtils.getYear(targetDate);
                // 当前日期的年
                int curYear = HRDateTimeUtils.getYear(new Date());
                // 根据目标日期获取Calendar对象
                Calendar calendar = Calendar.getInstance();
                // 设置日期为目标日期
                calendar.setTime(targetDate);
                // 根据当前日期获取Calendar对象
                Calendar curCalendar = Calendar.getInstance();
                // 设置日期为当前日期
                curCalendar.setTime(new Date());

                // 目标日期年与当前年同年
                if (targetYear == curYear){
                    // 获取目标日期到当前日期的天数差值
                    return ((curCalendar.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR)));
                }else {
                    // For an earlier year, the lengths of each whole year from the target year up
                    // to the year before the current one are summed. Leap years are those
                    // divisible by 4 but not by 100, or divisible by 400.
                    int dayOfYearDistance = 0;
                    // 累计目标日期年到当前年间的天数
                    for (int i = targetYear; i < curYear; i ++){
                        // 闰年366
                        if((i % 4 == 0 && i % 100 != 0)|| i % 400 == 0){
                            dayOfYearDistance += 366;
                        }else {
                            // 平年365
                            dayOfYearDistance += 365;
                        }
                    }
                    // The day-of-year difference is added to the sum, and it may be negative. For
                    // example, a target on day 300 of a common year and today on day 10 of the
                    // next year give 365 + (10 - 300) = 75.
                    return dayOfYearDistance + (curCalendar.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR));
                }
            }
        } catch (ParseException e) {
            // The parse failure is logged and the method falls through to return null.
            logger.error(e);
        }
        return null;
    }

    /**
     * 更改离职交接单的离职状态
     * 取当前日期与生效日期进行比较，若当前日期在生效日期之前，状态变为“待生效”，否则状态变为“已离职”
     * @param transactId   离职交接单id
     */
    public static void updateQuitTransactAndQuitCollaQuitStatus(Long transactId) {
        // A null id does nothing. Otherwise the bill is read, its statuses are changed in memory,
        // its collaboration rows are ended, and only then is the bill saved.
        if (null != transactId) {
            Long entryEntityId = null;
            Date actualQuitDate = null;
            // The current date is passed through HRDateTimeUtils.truncateDate before the
            // comparison below. updateQuitApplyQuitStatus compares with the untruncated current
            // time instead.
            Date now = HRDateTimeUtils.truncateDate(new Date());
            HRBaseServiceHelper quitTransactBaseServiceHelper = new HRBaseServiceHelper("hers_quittransactionbill");
            QFilter quitTransactFilter = new QFilter("id", "=", transactId);
            // Only the listed fields are loaded, and updateOne writes this same object back.
            DynamicObject transactObj = quitTransactBaseServiceHelper.queryOne("id,quitstatus,auditstatus,expectquitdate,effectdate",
                    new QFilter[]{quitTransactFilter});
            if (null != transactObj) {
                entryEntityId = transactObj.getLong("id");
                actualQuitDate = transactObj.getDate("effectdate");
                // With no effective date, quitstatus keeps its stored value, but auditstatus is
                // still set to "C" and the collaboration rows are still ended.
                if (null != actualQuitDate) {
                    // An effective date after today gives "3", the awaiting-effect code according
                    // to the comment below. Today or earlier gives "4", which the labels elsewhere
                    // show as already quit.
                    if (now.before(actualQuitDate)) {
                        // 离职生效日期在当前日期之后的，离职状态为“待生效”
                        transactObj.set("quitstatus", "3");
                    } else {
                        transactObj.set("quitstatus", "4");
                    }
                }
                transactObj.set("auditstatus", "C");
                // 更新离职交接单下的所有协同数据
                QFilter collaFilter = new QFilter("quittransactentry", "=", entryEntityId);
                HERSQuitCommonUtil.endCollaDynamicObjectArray(collaFilter);
                quitTransactBaseServiceHelper.updateOne(transactObj);
            }
        }
    }


    /**
     * 更新离职申请的离职状态
     *
     * @param id         主键
     * @param pageId     表单id
     * @param saveMap    保存的数据
     */
    public static void updateQuitApplyQuitStatus(Long id,String pageId,Map<String, Object> saveMap) {
        if (null != id) {
            // pageId names the entity that is queried and updated, so the same logic serves any
            // entity that has these fields.
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(pageId);
            QFilter qFilter = new QFilter("id", "=", id);
            DynamicObject transactObj = hrBaseServiceHelper.queryOne("id," +
                    "applydate, quitstatus, effectdate, duration, actuallastworkdate", new QFilter[]{qFilter});
            if (null != transactObj) {
                // The duration comes from HERSQuitCommonUtil.getDayOfYearDistance on the stored
                // apply date. It is assigned to an int, so that call must return a value.
                int day = HERSQuitCommonUtil.getDayOfYearDistance(transactObj.get("applydate"));
                Date now = new Date();
                // "outactualquitdate" must hold a Date or null. A date after the current time
                // gives status "3", otherwise "4". When it is null the status is kept.
                Date actualQuitDate = (Date) saveMap.get("outactualquitdate");
                if (null != actualQuitDate) {
                    if (now.before(actualQuitDate)) {
                        transactObj.set("quitstatus", "3");
                    } else {
                        transactObj.set("quitstatus", "4");
                    }
                }
                // effectdate is always overwritten with the saved value, so a null
                // "outactualquitdate" clears the stored effective date.
                transactObj.set("effectdate", actualQuitDate);
                transactObj.set("duration", day);
                // The last working date is copied from saveMap without a type check and saved
                // together with the other fields in one updateOne.
                transactObj.set("actuallastworkdate", saveMap.get("outactuallastworkdate"));
                hrBaseServiceHelper.updateOne(transactObj);
            }
        }
    }

    /**
     * 离职状态的设置
     *
     * @param formView       当前表单视图
     * @param quitStatusObj  离职状态
     */
    public static void setQuitStatus(IFormView formView, Object quitStatusObj) {
        // A null status changes nothing. A non-null status must be a String, and an unknown code
        // falls to the default branch with no change.
        if (null != quitStatusObj) {
            // 因图标需要自定义，所以直接处理Image控件的Url
            LabelAp quitStatusLabel = new HRLabelAp.Builder("quitstatustxt")
                    .setFontSize(14)
                    .build();
            LabelAp quitStatusLabelView = new HRLabelAp.Builder("quitstatustxtview")
                    .setFontSize(14)
                    .build();
            Image quitStatusImg = formView.getControl("quitstatusimg");
            Image quitStatusImgView = formView.getControl("quitstatusimgview");
            String quitStatus = (String) quitStatusObj;
            switch (quitStatus) {
                // Each code chooses an icon, a text color and a localized label. These use the
                // same resource keys as getApplyStatus, so the form and the list show the same
                // text.
                case "1":
                    //待离职
                    String imgUrl = "/icons/pc/other/hr_drz_24_24.png";
                    String foreColor = "#FC6C6A";
                    String lblName = ResManager.loadKDString("待离职", "QuitTransactCollaHelper_2", "hr-hers-business");
                    setStatus(formView, quitStatusLabel, quitStatusImg, imgUrl, foreColor, lblName);
                    // The view variant is updated only when a "quitstatustxtview" control exists
                    // on this form, so forms without it are left alone.
                    if (formView.getControl("quitstatustxtview") != null) {
                        setStatus(formView, quitStatusLabelView, quitStatusImgView, imgUrl, foreColor, lblName);
                    }
                    break;
                case "2":
                    //办理中
                    imgUrl = "/icons/pc/other/hr_rz_24_24.png";
                    foreColor = "#FC8555";
                    lblName = ResManager.loadKDString("离职办理中", "QuitTransactCollaHelper_3", "hr-hers-business");
                    setStatus(formView, quitStatusLabel, quitStatusImg, imgUrl, foreColor, lblName);
                    if (formView.getControl("quitstatustxtview") != null) {
                        setStatus(formView, quitStatusLabelView, quitStatusImgView, imgUrl, foreColor, lblName);
                    }
                    break;
                case "3":
                    //待生效
                    imgUrl = "/icons/pc/other/hr_dsx_24_24.png";
                    foreColor = "#55A0F5";
                    lblName = ResManager.loadKDString("待生效", "QuitTransactCollaHelper_4", "hr-hers-business");
                    setStatus(formView, quitStatusLabel, quitStatusImg, imgUrl, foreColor, lblName);
                    if (formView.getControl("quitstatustxtview") != null) {
                        setStatus(formView, quitStatusLabelView, quitStatusImgView, imgUrl, foreColor, lblName);
                    }
                    break;
                case "4":
                    //已离职
                    imgUrl = "/icons/pc/other/hr_yrz_24_24.png";
                    foreColor = "#26B175";
                    lblName = ResManager.loadKDString("已离职", "QuitTransactCollaHelper_5", "hr-hers-business");
                    setStatus(formView, quitStatusLabel, quitStatusImg, imgUrl, foreColor, lblName);
                    if (formView.getControl("quitstatustxtview") != null) {
                        setStatus(formView, quitStatusLabelView, quitStatusImgView, imgUrl, foreColor, lblName);
                    }
                    break;
                case "5":
                    //挽留成功
                    imgUrl = "/icons/pc/other/hr_wlcg_24_24.png";
                    foreColor = "#26B175";
                    lblName = ResManager.loadKDString("挽留成功", "QuitTransactCollaHelper_6", "hr-hers-business");
                    setStatus(formView, quitStatusLabel, quitStatusImg, imgUrl, foreColor, lblName);
                    if (formView.getControl("quitstatustxtview") != null) {
                        setStatus(formView, quitStatusLabelView, quitStatusImgView, imgUrl, foreColor, lblName);
                    }
                    break;
                case "6":
                    //离职终止
                    quitStatusImg.setUrl("/icons/pc/state/pc_icon_zz.png");
                    imgUrl = "/icons/pc/state/pc_icon_zz.png";
                    foreColor = "#FC6C6A";
                    lblName = ResManager.loadKDString("离职终止", "QuitTransactCollaHelper_7", "hr-hers-business");
                    setStatus(formView, quitStatusLabel, quitStatusImg, imgUrl, foreColor, lblName);
                    if (formView.getControl("quitstatustxtview") != null) {
                        setStatus(formView, quitStatusLabelView, quitStatusImgView, imgUrl, foreColor, lblName);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 状态的设置
     *
     * @param formView        表单视图
     * @param quitStatusLabel 控件标签
     * @param quitStatusImg   状态图片
     * @param imgUrl          图片地址
     * @param foreColor       字体颜色
     * @param lblName         标签名称
     */
    private static void setStatus(IFormView formView, LabelAp quitStatusLabel, Image quitStatusImg, String imgUrl, String foreColor, String lblName) {
        // The image control is changed in place. The label is a metadata object, so it has to be
        // rebuilt with createControl and pushed under its key before the new color and text
        // appear.
        quitStatusImg.setUrl(imgUrl);
        // 设置字体颜色
        quitStatusLabel.setForeColor(foreColor);
        // 设置控件标签
        quitStatusLabel.setName(new LocaleString(lblName));
        // 此时才更新控件元数据
        formView.updateControlMetadata(quitStatusLabel.getKey(), quitStatusLabel.createControl());
    }


    /**
     * 获取离职办理的状态
     * 此处可能有形参，可能为页面的字段值也可能直接要获取的值，故设置为Object
     *
     * @return 离职办理状态
     */
    public static String getApplyStatus(Object object) {
        // String.valueOf lets an Integer 3 and a String "3" map alike. Null or unknown codes
        // return "" and never null, and codes "1" to "6" share their resource keys with
        // setQuitStatus.
        String result = "";
        if (null != object) {
            String status = String.valueOf(object);
            switch (status) {
                case "1":
                    result = ResManager.loadKDString("待离职", "QuitTransactCollaHelper_2", "hr-hers-business");
                    break;
                case "2":
                    result = ResManager.loadKDString("离职办理中", "QuitTransactCollaHelper_3", "hr-hers-business");
                    break;
                case "3":
                    result = ResManager.loadKDString("待生效", "QuitTransactCollaHelper_4", "hr-hers-business");
                    break;
                case "4":
                    result = ResManager.loadKDString("已离职", "QuitTransactCollaHelper_5", "hr-hers-business");
                    break;
                case "5":
                    result = ResManager.loadKDString("挽留成功", "QuitTransactCollaHelper_6", "hr-hers-business");
                    break;
                case "6":
                    result = ResManager.loadKDString("离职终止", "QuitTransactCollaHelper_7", "hr-hers-business");
                    break;
                default:
                    break;
            }
            return result;
        }
        return result;
    }

    /**
     * 获取离职申请类型的状态
     * 此处可能有形参，可能为页面的字段值也可能直接要获取的值，故设置为Object
     *
     * @return 离职申请类型
     */
    public static String getApplyType(Object object) {
        // Maps apply type codes "1" to "3" to localized text through String.valueOf. Null or any
        // other code returns "".
        String result = "";
        if (null != object) {
            String status = String.valueOf(object);
            switch (status) {
                case "1":
                    result = ResManager.loadKDString("员工申请", "QuitTransactCollaHelper_8", "hr-hers-business");
                    break;
                case "2":
                    result = ResManager.loadKDString("代办离职", "QuitTransactCollaHelper_9", "hr-hers-business");
                    break;
                case "3":
                    result = ResManager.loadKDString("快速离职", "QuitTransactCollaHelper_10", "hr-hers-business");
                    break;
                default:
                    break;
            }
            return result;
        }
        return result;
    }

    /**
     * 获取协同状态下的意见
     * 此处可能有形参，可能为页面的字段值也可能直接要获取的值，故设置为Object
     *
     * @return 协同状态下的意见
     */
    public static String getCollaComment(Object object) {
        // Maps codes "1" and "2" to localized text through String.valueOf. Null or any other code
        // returns "".
        String result = "";
        if (null != object) {
            String status = String.valueOf(object);
            switch (status) {
                case "1":
                    result = ResManager.loadKDString("员工未办理", "QuitTransactCollaHelper_11", "hr-hers-business");
                    break;
                case "2":
                    result = ResManager.loadKDString("员工已办理", "QuitTransactCollaHelper_12", "hr-hers-business");
                    break;
                default:
                    break;
            }
            return result;
        }
        return result;
    }
}
