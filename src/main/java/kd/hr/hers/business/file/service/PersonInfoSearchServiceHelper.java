/*
 * Searches people's details for a list view. getPersonInfoByFilterString builds a fixed SQL join
 * over the primary active position relation and its person, organization, job, education, marriage
 * and labor status tables. It then appends a WHERE fragment that getRequestFilter builds from the
 * caller's filter map. getRequestFilter turns display texts into stored codes through the static
 * lookup maps, writing some values inline and adding others as placeholder values to a shared
 * list. The locale id fills the six join placeholders first, then the filter values follow in the
 * order they were added, and each result row is turned back into display text.
 */
package kd.hr.hers.business.file.service;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 人员详细信息的service层
 */
public class PersonInfoSearchServiceHelper {
    /**
     * Used only to log the incoming filter map in getRequestFilter.
     */
    private static final Log logger = LogFactory.getLog(PersonInfoSearchServiceHelper.class);
    /**
     * Maps a request filter key to the qualified column the WHERE fragment compares against; the
     * aliases must match those declared in the SQL of getPersonInfoByFilterString.
     */
    private static Map<String, String> FIELDSDIC = new HashMap<>();
    /**
     * Turns a displayed gender text into the stored code; result rows use the reverse mapping.
     */
    private static Map<String, String> VALUE_GENDER = new HashMap<>();
    /**
     * Several synonyms share one code, e.g. 博士研究生, 博士生 and 博士 all give 1010_S; a smaller code
     * means a higher degree, which the education range filter relies on.
     */
    private static Map<String, String> VALUE_EDUCATION = new HashMap<>();
    /**
     * 未婚 and 单身 both map to 1010_S, so either text selects the same people.
     */
    private static Map<String, String> VALUE_MARRIAGE = new HashMap<>();
    /**
     * Accepts both the localized yes/no texts and the strings true and false; 102020 is the same
     * code the result rows test to show a person as regular.
     */
    private static Map<String, String> VALUE_REGULAR = new HashMap<>();

    static {
        FIELDSDIC.put("gender", "NOTS.FGENDER"); //性别
        FIELDSDIC.put("age", "NOTS.FAGE"); //年龄
        FIELDSDIC.put("education", "DIPLOMA.FNUMBER"); //学历
        FIELDSDIC.put("marriage", "MARRIAGE.FNUMBER"); //婚姻状态
        FIELDSDIC.put("adminorg", "ADMINORG_L.FNAME"); //行政组织
        FIELDSDIC.put("company", "COMPANY_L.FNAME"); //公司
        FIELDSDIC.put("job", "REL.FJOBID"); //职位
        FIELDSDIC.put("entservicelen", "NOTS.FENTSERVICELEN"); //司龄
        FIELDSDIC.put("regular", "LABORSTATUS.flabrelstatusclsid"); //是否转正

        // Keys are the texts ResManager returns when the static block runs, so a request matches
        // only if it sends exactly that text.
        VALUE_GENDER.put(ResManager.loadKDString("男", "PersonInfoSearchServiceHelper_0", "hr-hers-business", new Object[0]), "1");
        VALUE_GENDER.put(ResManager.loadKDString("女", "PersonInfoSearchServiceHelper_1", "hr-hers-business", new Object[0]), "2");
        VALUE_GENDER.put(ResManager.loadKDString("未知", "PersonInfoSearchServiceHelper_2", "hr-hers-business", new Object[0]), "0");

        VALUE_EDUCATION.put(ResManager.loadKDString("博士研究生", "PersonInfoSearchServiceHelper_3", "hr-hers-business", new Object[0]), "1010_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("博士生", "PersonInfoSearchServiceHelper_4", "hr-hers-business", new Object[0]), "1010_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("博士", "PersonInfoSearchServiceHelper_5", "hr-hers-business", new Object[0]), "1010_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("硕士研究生", "PersonInfoSearchServiceHelper_6", "hr-hers-business", new Object[0]), "1020_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("硕士", "PersonInfoSearchServiceHelper_7", "hr-hers-business", new Object[0]), "1020_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("研究生", "PersonInfoSearchServiceHelper_8", "hr-hers-business", new Object[0]), "1020_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("本科", "PersonInfoSearchServiceHelper_9", "hr-hers-business", new Object[0]), "1030_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("大学生", "PersonInfoSearchServiceHelper_10", "hr-hers-business", new Object[0]), "1030_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("大学", "PersonInfoSearchServiceHelper_11", "hr-hers-business", new Object[0]), "1030_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("大专", "PersonInfoSearchServiceHelper_12", "hr-hers-business", new Object[0]), "1040_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("中专", "PersonInfoSearchServiceHelper_13", "hr-hers-business", new Object[0]), "1050_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("中技", "PersonInfoSearchServiceHelper_14", "hr-hers-business", new Object[0]), "1060_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("高中", "PersonInfoSearchServiceHelper_15", "hr-hers-business", new Object[0]), "1070_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("初中", "PersonInfoSearchServiceHelper_16", "hr-hers-business", new Object[0]), "1080_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("小学", "PersonInfoSearchServiceHelper_17", "hr-hers-business", new Object[0]), "1090_S");
        VALUE_EDUCATION.put(ResManager.loadKDString("其他", "PersonInfoSearchServiceHelper_18", "hr-hers-business", new Object[0]), "1100_S");

        VALUE_MARRIAGE.put(ResManager.loadKDString("未婚", "PersonInfoSearchServiceHelper_19", "hr-hers-business", new Object[0]), "1010_S");
        VALUE_MARRIAGE.put(ResManager.loadKDString("已婚", "PersonInfoSearchServiceHelper_20", "hr-hers-business", new Object[0]), "1020_S");
        VALUE_MARRIAGE.put(ResManager.loadKDString("离异", "PersonInfoSearchServiceHelper_21", "hr-hers-business", new Object[0]), "1030_S");
        // Reuses the resource key of the education entry for 其他.
        VALUE_MARRIAGE.put(ResManager.loadKDString("其他", "PersonInfoSearchServiceHelper_18", "hr-hers-business", new Object[0]), "1040_S");
        VALUE_MARRIAGE.put(ResManager.loadKDString("单身", "PersonInfoSearchServiceHelper_22", "hr-hers-business", new Object[0]), "1010_S");

        VALUE_REGULAR.put(ResManager.loadKDString("是", "PersonInfoSearchServiceHelper_23", "hr-hers-business", new Object[0]), "102020");
        VALUE_REGULAR.put(ResManager.loadKDString("否", "PersonInfoSearchServiceHelper_24", "hr-hers-business", new Object[0]), "102010");
        // Literal boolean strings map to the same codes as 是 and 否.
        VALUE_REGULAR.put("true", "102020");
        VALUE_REGULAR.put("false", "102010");
    }

    /**
     * 根据筛选条件获取列表数据
     *
     * @param parm 筛选条件
     */
    public static List<Map<String, String>> getPersonInfoByFilterString(Map<String, Object> parm) {
        // The selected column aliases are the names the row loop reads back, so renaming one needs
        // a change in both places.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT PERSON_L.FNAME PERNAME, PERSON.FNUMBER PERNUMBER, ADMINORG_L.FNAME ADMINORG,");
        sql.append(" COMPANY_L.FNAME COMPANY, NOTS.FENTSERVICELEN ENTSERVICELEN, NOTS.FAGE AGE,");
        sql.append(" NOTS.FGENDER GENDER, DIPLOMA_L.FNAME EDUCATION, MARRIAGE_L.FNAME MARRIAGE, LABORSTATUS.flabrelstatusclsid STATUSCLS");
        // Rows start from the position relation, and every other table is left-joined, so a person
        // still appears, with nulls, when a related record is missing.
        sql.append(" FROM T_HRPI_EMPPOSORGREL REL");
        sql.append(" LEFT JOIN T_HRPI_EMPENTREL ENTREL ON ENTREL.FPERSONID = REL.FPERSONID");
        // Only entry relations with business status 1 are joined, and they supply the labor status
        // used by the regular filter and the STATUSCLS column.
        sql.append(" AND ENTREL.FBUSINESSSTATUS = 1");
        sql.append(" LEFT JOIN T_HERS_PEREDUEXP EDUEXP ON EDUEXP.FPERSONID = REL.FPERSONID");
        // Limits the education join to the record flagged as highest degree.
        sql.append(" AND EDUEXP.FISHIGHESTDEGREE = 1");
        sql.append(" LEFT JOIN T_HRPI_PERTSPROP TS ON TS.FId = REL.FPERSONID");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP NOTS ON NOTS.FID = REL.FPERSONID");
        sql.append(" LEFT JOIN T_HRPI_PERSON PERSON ON PERSON.FID = REL.FPERSONID");
        // First of six locale placeholders; each localized _L table is filtered to the request
        // language, so paramList must supply six locale ids before any filter values.
        sql.append(" LEFT JOIN T_HRPI_PERSON_L PERSON_L ON PERSON_L.FID = PERSON.FID AND PERSON_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG ADMINORG ON ADMINORG.FID = REL.FADMINORGID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L ADMINORG_L ON ADMINORG_L.FID = ADMINORG.FID AND ADMINORG_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG COMPANY ON COMPANY.FID = REL.FCOMPANYID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L COMPANY_L ON COMPANY_L.FID = COMPANY.FID AND COMPANY_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HJMS_JOB JOB ON JOB.FID = REL.FJOBID");
        sql.append(" LEFT JOIN T_HJMS_JOB_L JOB_L ON JOB_L.FID = JOB.FID AND JOB_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HBSS_DIPLOMA DIPLOMA ON DIPLOMA.FID = EDUEXP.FEDUCATIONID");
        sql.append(" LEFT JOIN T_HBSS_DIPLOMA_L DIPLOMA_L ON DIPLOMA_L.FID = DIPLOMA.FID AND DIPLOMA_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HBSS_MARRIAGESTATUS MARRIAGE ON MARRIAGE.FID = TS.FMARRIAGESTATUSID");
        sql.append(" LEFT JOIN T_HBSS_MARRIAGESTATUS_L MARRIAGE_L ON MARRIAGE_L.FID = MARRIAGE.FID AND MARRIAGE_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HBSS_LABORRELSTATUS LABORSTATUS ON LABORSTATUS.FID = ENTREL.FLABORRELSTATUSID");
        // Only active primary position relations are listed; every filter fragment begins with "
        // AND" so it extends this condition.
        sql.append(" WHERE REL.FBUSINESSSTATUS = 1 AND REL.FISPRIMARY = 1");

        //筛选条件的参数，排在语言参数之后
        List<Object> filterParams = new ArrayList<>();
        // Fills filterParams with values for the placeholders in the returned fragment, in the
        // same order they appear.
        String filterSql = getRequestFilter(parm, filterParams);

        sql.append(filterSql);
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());

        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        // Filter values come after the six locale ids because their placeholders appear later, in
        // the WHERE clause; reordering them would bind values to the wrong placeholders.
        paramList.addAll(filterParams);

        //查询数据
        DataSet dataSet = HRDBUtil.queryDataSet(
                "PersonInfoSearchServiceHelper.getPersonInfoByFilterString()",
                new DBRoute("hers"),
                sql.toString(),
                paramList.toArray()
        );
        // The finally block closes the data set even when reading a row throws.
        try {
            Iterator<Row> iterator = dataSet.iterator();
            List<Map<String, String>> resultList = new ArrayList<>();
            //sql结果整理封装
            while (iterator.hasNext()) {
                Row data = iterator.next();
                Map<String, String> result = new HashMap<>();
                result.put("pername", data.getString("PERNAME"));
                result.put("pernumber", data.getString("PERNUMBER"));
                result.put("adminorg", data.getString("ADMINORG"));
                result.put("company", data.getString("COMPANY"));
                // Service length is shown with at most one decimal, e.g. 3.46 becomes 3.5 and 5.0
                // becomes 5; a null value leaves the key out of the map instead of storing null.
                Double entservicelen = data.getDouble("ENTSERVICELEN");
                DecimalFormat df = new DecimalFormat("#.#");
                if (entservicelen != null) {
                    result.put("entservicelen", df.format(entservicelen));
                }
                result.put("age", data.getString("AGE"));
                // Code 1 gives 男, code 2 gives 女, and anything else, including null, gives 未知.
                if (HRStringUtils.equals(data.getString("GENDER"), "1")) {
                    result.put("gender", ResManager.loadKDString("男", "PersonInfoSearchServiceHelper_0", "hr-hers-business", new Object[0]));
                } else if (HRStringUtils.equals(data.getString("GENDER"), "2")) {
                    result.put("gender", ResManager.loadKDString("女", "PersonInfoSearchServiceHelper_1", "hr-hers-business", new Object[0]));
                } else {
                    result.put("gender", ResManager.loadKDString("未知", "PersonInfoSearchServiceHelper_2", "hr-hers-business", new Object[0]));
                }
                result.put("education", data.getString("EDUCATION"));
                result.put("marriage", data.getString("MARRIAGE"));
                // Only status class 102020 counts as regular; a null from a missing entry relation
                // also yields 未转正.
                if (HRStringUtils.equals(data.getString("STATUSCLS"), "102020")) {
                    result.put("regular", ResManager.loadKDString("已转正", "PersonInfoSearchServiceHelper_25", "hr-hers-business", new Object[0]));
                } else {
                    result.put("regular", ResManager.loadKDString("未转正", "PersonInfoSearchServiceHelper_26", "hr-hers-business", new Object[0]));
                }
                resultList.add(result);
            }
            return resultList;
        } finally {
            dataSet.close();
        }
    }

    /**
     * 获取前端筛选条件
     *
     * @param parm 前端筛选条件
     * @param filterParams 筛选条件中占位符对应的参数
     */
    private static String getRequestFilter(Map<String, Object> parm, List<Object> filterParams) {
        // Without a filter map no condition is added, so the query returns every active primary
        // relation.
        if (parm == null) {
            return "";
        }
        String regular = (String) parm.get("regular");
        String marriage = (String) parm.get("marriage");
        String gender = (String) parm.get("gender");
        String adminorg = (String) parm.get("adminorg");
        String company = (String) parm.get("company");
        String education = (String) parm.get("education");
        String educationFrom = (String) parm.get("educationFrom");
        if (HRStringUtils.isEmpty(educationFrom)) {
            // Falls back to the key with a trailing space when the plain educationFrom key is
            // missing or empty.
            educationFrom = (String) parm.get("educationFrom ");
        }
        String educationTo = (String) parm.get("educationTo");
        String age = (String) parm.get("age");
        String ageFrom = (String) parm.get("ageFrom");
        String ageTo = (String) parm.get("ageTo");
        String entservicelen = (String) parm.get("entservicelen");
        String entservicelenFrom = (String) parm.get("entservicelenFrom");
        String entservicelenTo = (String) parm.get("entservicelenTo");
        logger.info("****************请求参数：" + parm.toString());
        StringBuilder filterSql = new StringBuilder();

        // Code-valued filters are written into the SQL as quoted literals taken from the lookup
        // maps rather than as placeholders, so they add nothing to filterParams.
        if (!HRStringUtils.isEmpty(regular)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("regular"))
                    .append("='")
                    .append(VALUE_REGULAR.get(regular))
                    .append("'");
        }
        if (!HRStringUtils.isEmpty(marriage)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("marriage"))
                    .append("='")
                    .append(VALUE_MARRIAGE.get(marriage))
                    .append("'");
        }
        if (!HRStringUtils.isEmpty(gender)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("gender"))
                    .append("='")
                    .append(VALUE_GENDER.get(gender))
                    .append("'");
        }
        // Organization and company compare the localized name in the request language, so the
        // value must be the display name, not an id.
        if (!HRStringUtils.isEmpty(adminorg)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("adminorg"))
                    .append("=?");
            filterParams.add(adminorg);
        }
        if (!HRStringUtils.isEmpty(company)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("company"))
                    .append("=?");
            filterParams.add(company);
        }
        //学历编码越小学历越高，故区间比较方向与起止相反
        if (!HRStringUtils.isEmpty(education)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("education"))
                    .append("='")
                    .append(VALUE_EDUCATION.get(education))
                    .append("'");
        } else if (!HRStringUtils.isEmpty(educationFrom) && !HRStringUtils.isEmpty(educationTo)) {
            // Both bounds are exclusive: educationFrom 本科 (1030_S) and educationTo 博士 (1010_S)
            // give > '1010_S' AND < '1030_S', matching only 1020_S.
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("education"))
                    .append(">'")
                    .append(VALUE_EDUCATION.get(educationTo))
                    .append("' AND ")
                    .append(FIELDSDIC.get("education"))
                    .append("<'")
                    .append(VALUE_EDUCATION.get(educationFrom))
                    .append("'");
        } else if (!HRStringUtils.isEmpty(educationFrom) && HRStringUtils.isEmpty(educationTo)) {
            // From alone is inclusive: 本科 gives <= '1030_S', which means 本科 and every higher
            // degree.
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("education"))
                    .append("<='")
                    .append(VALUE_EDUCATION.get(educationFrom))
                    .append("'");
        } else if (HRStringUtils.isEmpty(educationFrom) && !HRStringUtils.isEmpty(educationTo)) {
            // To alone is exclusive: 本科 gives > '1030_S', which means only degrees below 本科.
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("education"))
                    .append(">'")
                    .append(VALUE_EDUCATION.get(educationTo))
                    .append("'");
        }
        // An exact age takes precedence over a range; values are bound as the strings received.
        if (!HRStringUtils.isEmpty(age)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("age"))
                    .append("=?");
            filterParams.add(age);
        } else if (!HRStringUtils.isEmpty(ageFrom) && !HRStringUtils.isEmpty(ageTo)) {
            // Both bounds are exclusive: ageFrom 20 and ageTo 30 match ages 21 to 29 for whole
            // numbers, while a single bound below is inclusive.
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("age"))
                    .append(">? AND ")
                    .append(FIELDSDIC.get("age"))
                    .append("<?");
            filterParams.add(ageFrom);
            filterParams.add(ageTo);
        } else if (!HRStringUtils.isEmpty(ageFrom) && HRStringUtils.isEmpty(ageTo)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("age"))
                    .append(">=?");
            filterParams.add(ageFrom);
        } else if (HRStringUtils.isEmpty(ageFrom) && !HRStringUtils.isEmpty(ageTo)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("age"))
                    .append("<=?");
            filterParams.add(ageTo);
        }
        // Follows the same rules as age: an exact value first, then an exclusive two-sided range,
        // then an inclusive one-sided bound.
        if (!HRStringUtils.isEmpty(entservicelen)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("entservicelen"))
                    .append("=?");
            filterParams.add(entservicelen);
        } else if (!HRStringUtils.isEmpty(entservicelenFrom) && !HRStringUtils.isEmpty(entservicelenTo)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("entservicelen"))
                    .append(">? AND ")
                    .append(FIELDSDIC.get("entservicelen"))
                    .append("<?");
            filterParams.add(entservicelenFrom);
            filterParams.add(entservicelenTo);
        } else if (!HRStringUtils.isEmpty(entservicelenFrom) && HRStringUtils.isEmpty(entservicelenTo)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("entservicelen"))
                    .append(">=?");
            filterParams.add(entservicelenFrom);
        } else if (HRStringUtils.isEmpty(entservicelenFrom) && !HRStringUtils.isEmpty(entservicelenTo)) {
            filterSql.append(" AND ")
                    .append(FIELDSDIC.get("entservicelen"))
                    .append("<=?");
            filterParams.add(entservicelenTo);
        }
        // Returns an empty string when no filter is set, which leaves the base WHERE clause
        // unchanged.
        return filterSql.toString();
    }
}
