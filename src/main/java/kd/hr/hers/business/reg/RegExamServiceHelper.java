/*
 * Keeps the regularization exam records in step: one result row per employee, detail rows per
 * employee and exam person, and messages that link to each detail. A caller creates or updates the
 * result with updateExamResult or updateExamResultBatch. It then sends each exam person a message
 * with sendExamMessageToUser, which also reserves the detail id carried in the message link. The
 * message ids, reserved ids and result ids then go to newExamDetails or newExamDetailsBatch.
 * Details share an isnewest flag: older rows are cleared before new ones are saved, and getScore
 * averages only rows still flagged, using the result's calculation type.
 */
package kd.hr.hers.business.reg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RegExamServiceHelper {

    /**
     * Form ids of the three entities; PAGE_REGEXAMRESULT and PAGE_REGEXAMDETAILS also name the id
     * sequences used when ids are generated ahead of saving.
     */
    private static final String PAGE_REGEXAMRESULT = "hers_regexamresult";
    private static final String PAGE_REGEXAMDETAILS = "hers_regexamdetails";
    private static final String PAGE_REGEXAMTEMPLATE = "hers_regtestmodel";

    /**
     * Shared static helpers, one per entity, used by the methods below to query, build empty
     * objects and save.
     */
    public static final HRBaseServiceHelper resultServiceHelper = new HRBaseServiceHelper(PAGE_REGEXAMRESULT);
    public static final HRBaseServiceHelper detailsServiceHelper = new HRBaseServiceHelper(PAGE_REGEXAMDETAILS);
    public static final HRBaseServiceHelper templateServiceHelper = new HRBaseServiceHelper(PAGE_REGEXAMTEMPLATE);

    /**
     * 更新考评结果表
     * @param employee  员工id
     * @param personId  个人id
     * @param templateId  模板id
     * @param examResult  考评结果
     * @param calculateType  计算方式
     * @param score  考评分数
     * @return id 新增/更新的考评结果id
     */
    public static Long updateExamResult(Long employee, Long personId, Long templateId, String examResult, String calculateType, BigDecimal score){
        // Looks up the employee's existing result by bemployee alone, which is what makes this
        // method an insert-or-update keyed on the employee.
        QFilter filter= new QFilter("bemployee", "=",employee);
        DynamicObject result = resultServiceHelper.queryOne("bemployee,person,template,examresult,calculatetype,examscore", new QFilter[]{filter});
        Long oldTemplate=null;
        // With no row yet, a fresh object is built and saved as a new result, and there is no
        // earlier template whose details need clearing.
        if (result == null){
            result = resultServiceHelper.generateEmptyDynamicObject();
        }else {
            oldTemplate = result.getLong("template");
            //如果更换了模板，则需要将旧的明细标记为非最新
            if (templateId != null && !templateId.equals(oldTemplate)) {
                List<Long> resultIds = new ArrayList<>();
                resultIds.add(result.getLong("id"));
                updateOldExamDetails(resultIds);
            }
        }
        result.set("bemployee", employee);
        result.set("person", personId);
        if (templateId != null) {
            result.set("template", templateId);
        }
        // A null result text is stored as an empty string and a null score as zero, while a null
        // templateId or calculateType leaves the stored value as it is.
        if (examResult != null) {
            result.set("examresult", examResult);
        } else {
            result.set("examresult","");
        }
        if (calculateType != null){
            result.set("calculatetype", calculateType);
        }
        if (score != null){
            result.set("examscore", score);
        }else {
            result.set("examscore",new BigDecimal(0));
        }
        // saveOne returns the stored object, whose id is the new one for an insert or the existing
        // one for an update.
        DynamicObject saveResult = (DynamicObject) resultServiceHelper.saveOne(result);
        return saveResult.getLong("id");
    }

    /**
     * 批量更新考评结果构造考评详情基础数据
     * @param employees  员工ids
     * @param personIds  个人ids
     * @param templateId  模板id
     * @param examResult  考评结果
     * @param calculateType  计算方式
     * @return resultId 新增/更新时统一生成的考评结果id,是一个map员工id->考评结果id
     */
    public static Map<Long, Long> updateExamResultBatch(List<Long> employees, List<Long> personIds, Long templateId, String examResult, String calculateType) {
        // Loads all existing results for the given employees in one query; employees and personIds
        // must be parallel lists matched by index.
        QFilter filter = new QFilter("bemployee", "in", employees);
        DynamicObject[] resultObjects = resultServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        DynamicObjectCollection objects = new DynamicObjectCollection();
        Map<Long, Long> resultMap = new HashMap<>(resultObjects.length);
        List<Long> existResults = new ArrayList<>(resultObjects.length);
        List<Long> diffTempResultIds = new ArrayList<>();
        // Existing rows keep their score and person, and only non-null examResult, templateId and
        // calculateType overwrite stored values; rows whose template changes are collected so
        // their details can be cleared before saving.
        for (DynamicObject resultObject : resultObjects) {
            if (templateId != null && !templateId.equals(resultObject.getLong("template"))) {
                diffTempResultIds.add(resultObject.getLong("id"));
            }
            existResults.add(resultObject.getLong("bemployee"));
            if (examResult != null) {
                resultObject.set("examresult", examResult);
            }
            if (templateId != null) {
                resultObject.set("template", templateId);
            }
            if (calculateType != null) {
                resultObject.set("calculatetype", calculateType);
            }
            objects.add(resultObject);
            resultMap.put(resultObject.getLong("bemployee"), resultObject.getLong("id"));
        }
        // 这里采用更改模板实体旧数据的方式
        updateOldExamDetails(diffTempResultIds);
        //这里也是提前生成id，然后进行批量更新
        int size = employees.size();
        // One id is reserved per employee and indexed like employees, so a new row at index i
        // takes ids[i] and the slot at an existing employee's index is not assigned. Example: for
        // employees [e1, e2, e3] where only e2 already has a result, e1 gets ids[0] and e3 gets
        // ids[2].
        long[] ids = ORM.create().genLongIds(PAGE_REGEXAMRESULT, size);
        for (int i = 0; i < size; i++) {
            // Only employees without a loaded result get a new row with the reserved id, so the
            // returned map covers both existing and new results.
            if (!existResults.contains(employees.get(i))) {
                // New rows set no score here.
                DynamicObject newResult = resultServiceHelper.generateEmptyDynamicObject();
                newResult.set("bemployee", employees.get(i));
                newResult.set("person", personIds.get(i));
                if (examResult != null) {
                    newResult.set("examresult", examResult);
                }
                if (templateId != null) {
                    newResult.set("template", templateId);
                }
                if (calculateType != null) {
                    newResult.set("calculatetype", calculateType);
                }
                Long id = ids[i];
                newResult.set("id", id);
                objects.add(newResult);
                resultMap.put(employees.get(i), id);
            }
        }
        // Existing and new rows are saved together in one call; the returned map of employee id to
        // result id feeds newExamDetailsBatch.
        resultServiceHelper.save(objects);
        return resultMap;
    }

    /**
     * 初始化考评详情
     * @param employee
     * @param personId
     * @param templateId
     * @param examPersonIds
     * @param resultId
     * @param messageIds
     * @param detailMap
     */
    public static void newExamDetails(Long employee, Long personId, Long templateId, List<Long> examPersonIds, Long resultId, List<Long> messageIds,
                                      Map<Long, Long> detailMap, Map<Long, String> roleMap) {
        //将旧的明细改为过期
        updateOldExamDetails(employee, examPersonIds);
        //获取模板实体
        DynamicObjectCollection itemEntry = getTemplateEntry(templateId);
        //构造考评实体
        int size = examPersonIds.size();
        // examPersonIds and messageIds are parallel, so index i is one exam person and the message
        // sent to them; old details for these exam persons were cleared just above, so the rows
        // built here become the newest for each pair.
        DynamicObjectCollection detailsObjects = new DynamicObjectCollection();
        for (int i = 0; i < size; i++){
            DynamicObject detailsObject = detailsServiceHelper.generateEmptyDynamicObject();
            //使用预先生成的考评详情id
            detailsObject.set("id", detailMap.get(messageIds.get(i)));
            detailsObject.set("bemployee", employee);
            detailsObject.set("person", personId);
            detailsObject.set("template", templateId);
            detailsObject.set("examperson",examPersonIds.get(i));
            // Here roleMap is keyed by exam person id, while newExamDetailsBatch looks roles up by
            // message id, so callers must key the map to match the method they call.
            detailsObject.set("role",roleMap.get(examPersonIds.get(i)));
            detailsObject.set("result", resultId);
            detailsObject.set("message", messageIds.get(i));
            detailsObject.set("initiator", RequestContext.get().getUserId());
            detailsObject.set("initiatetime", new Date());
            // Every new detail starts with status "1020" and isnewest true, and the current user
            // is recorded as initiator.
            detailsObject.set("status", "1020");
            detailsObject.set("isnewest",true);
            //获取考评内容实体
            DynamicObjectCollection detailsEntryObjects = detailsServiceHelper.generateEmptyEntryCollection(detailsObject,"entryentity");
            //构造考评内容
            for (DynamicObject itemObject :itemEntry){
                // Each template entry row becomes one entry row of the detail with its type, item
                // and seq copied, so every exam person gets the same item list.
                DynamicObject detailsItemObject = detailsServiceHelper.generateEmptyEntryDynamicObject("entryentity");
                detailsItemObject.set("examtype", itemObject.get("regexamtype"));
                detailsItemObject.set("examitem", itemObject.get("regexamitem"));
                detailsItemObject.set("seq", itemObject.get("seq"));
                detailsEntryObjects.add(detailsItemObject);
            }
            detailsObject.set("entryentity", detailsEntryObjects);
            detailsObjects.add(detailsObject);
        }
        detailsServiceHelper.save(detailsObjects);
    }

    /**
     * 初始化考评详情
     * @param employees 员工id
     * @param personIds 人员id
     * @param templateId 模板id
     * @param resultIds 考评结果id
     * @param examPersonMap 考评人ids
     * @param messageMap 考评消息ids
     * @param detailMap 考评详情ids
     */
    public static void newExamDetailsBatch(List<Long> employees,List<Long> personIds, Long templateId, List<Long> resultIds,
                                           Map<Long, List<Long>> examPersonMap, Map<Long, List<Long>> messageMap, Map<Long, Long> detailMap
    ,Map<Long,String> roleMap) {
        //将旧的明细改为过期
        updateOldExamDetailsBatch(employees, examPersonMap);
        //获取模板实体
        DynamicObjectCollection itemEntry = getTemplateEntry(templateId);
        // employees, personIds and resultIds are parallel lists; for each employee, examPersonMap
        // and messageMap must hold parallel lists of exam persons and messages.
        int employeeSize = employees.size();
        DynamicObjectCollection detailsObjects = new DynamicObjectCollection();
        for (int i =0; i < employeeSize; i++){
            Long employee = employees.get(i);
            List<Long> examPersons = examPersonMap.get(employee);
            List<Long> messages = messageMap.get(employee);
            // Example: employee e1 with exam persons [p1, p2] and messages [m1, m2] yields two
            // details, p1 with m1 and p2 with m2, whose ids come from detailMap under m1 and m2.
            int examPersonSize = examPersons.size();
            for (int x = 0; x < examPersonSize; x++) {
                DynamicObject detailsObject = detailsServiceHelper.generateEmptyDynamicObject();
                detailsObject.set("id", detailMap.get(messages.get(x)));
                detailsObject.set("bemployee", employee);
                detailsObject.set("person",personIds.get(i));
                detailsObject.set("template",templateId);
                detailsObject.set("result", resultIds.get(i));
                detailsObject.set("examperson",examPersons.get(x));
                // In this method roleMap is keyed by message id.
                detailsObject.set("role",roleMap.get(messages.get(x)));
                detailsObject.set("message", messages.get(x));
                detailsObject.set("initiator", RequestContext.get().getUserId());
                detailsObject.set("initiatetime", new Date());
                detailsObject.set("status", "1020");
                detailsObject.set("isnewest",true);
                //获取考评内容实体
                DynamicObjectCollection detailsEntryObjects = detailsServiceHelper.generateEmptyEntryCollection(detailsObject,"entryentity");
                //构造考评内容
                for (DynamicObject itemObject :itemEntry){
                    DynamicObject detailsItemObject = detailsServiceHelper.generateEmptyEntryDynamicObject("entryentity");
                    detailsItemObject.set("examtype", itemObject.get("regexamtype"));
                    detailsItemObject.set("examitem", itemObject.get("regexamitem"));
                    detailsItemObject.set("seq", itemObject.get("seq"));
                    detailsEntryObjects.add(detailsItemObject);
                }
                detailsObject.set("entryentity", detailsEntryObjects);
                detailsObjects.add(detailsObject);
            }
        }
        // All details for all employees are saved in a single call.
        detailsServiceHelper.save(detailsObjects);
    }

    /**
     * 发送考评消息
     * @param employee  员工id对应的人员id
     * @param personName  个人姓名
     * @param person  本人的个人id
     * @param examPerson  当前考评人的个人id
     */
    public static Map<String,Long> sendExamMessageToUser(Long employee, String personName, Long person, Long examPerson) {
        // Returns two entries, messageId and detailId, which the caller keeps so the later detail
        // row can take the id already placed in the link.
        Map<String,Long> result = new HashMap<>();
        //预先生成考评详情id
        Long detailId = ORM.create().genLongId(PAGE_REGEXAMDETAILS);
        //构造消息内容
        String title= ResManager.loadKDString("请尽快反馈","RegExamServiceHelper_0", "hr-hers-business")
                + personName + ResManager.loadKDString("的转正考评，您的意见很重要！","RegExamServiceHelper_1", "hr-hers-business");
        String content = ResManager.loadKDString("关于","RegExamServiceHelper_2", "hr-hers-business") + personName + ResManager.loadKDString("转正考评情况，请进行评价！","RegExamServiceHelper_3", "hr-hers-business");
        // The reply form link carries the evaluated person, exam person, employee and reserved
        // detail id as query parameters, and the detail id exists only in this link until a detail
        // row is saved with it.
        String contentUrl = UrlService.getDomainContextUrl() + "/?formId=hers_regexamreply&person=" + person
                + "&examperson="+examPerson + "&employee=" + employee + "&detailId=" + detailId;
        String tag = ResManager.loadKDString("转正考评","RegExamServiceHelper_4", "hr-hers-business");
        // When the exam person is the evaluated person, the title and content switch to
        // self-evaluation texts, while the link and tag stay the same.
        if (person.equals(examPerson)){
            title = ResManager.loadKDString("转正考评评价，请注意查看！", "RegExamServiceHelper_5","hr-hers-business");
            content = ResManager.loadKDString("请进行自我评价！", "RegExamServiceHelper_6","hr-hers-business");
        }
        //发送消息并获取消息id
        long messageId = RegMessageServiceHelper.sendMessage(title, content, contentUrl, examPerson ,tag);
        result.put("messageId", messageId);
        result.put("detailId", detailId);
        return result;
    }

    /**
     * 获取整体的考评结果，根据配置的计算方式来生成结果
     * @param resultId  考评结果id
     */
    public static BigDecimal getScore(Long resultId) {
        // Only details of this result that are still flagged isnewest count, so details cleared by
        // a template change or a re-send are left out.
        QFilter commonFilter = new QFilter("result","=",resultId).and("isnewest", "=",true);
        DynamicObject[] detailObjects = null;
        // The result row must exist, and its calculatetype decides which details are averaged.
        DynamicObject resultObject = resultServiceHelper.queryOne("person,calculatetype", resultId);
        //获取计算方式,这里根据条件进行评分
        String calType = resultObject.getString("calculatetype");
        // Case A counts details with role "A", case B counts all current details, and case C
        // counts all except those whose exam person is the result's own person; any other value
        // leaves detailObjects null and the score is zero.
        switch (calType) {
            case "A":
                QFilter otherFilter1 = new QFilter("role", "=","A");
                detailObjects = detailsServiceHelper.query("score", new QFilter[]{commonFilter, otherFilter1});
                break;
            case "B":
                detailObjects = detailsServiceHelper.query("score", new QFilter[]{commonFilter});
                break;
            case "C":
                QFilter otherFilter2 = new QFilter("examperson", "!=", resultObject.getLong("person"));
                detailObjects = detailsServiceHelper.query("score", new QFilter[]{commonFilter, otherFilter2});
                break;
        }
        if(detailObjects != null && detailObjects.length > 0) {
            int score = 0;
            for (DynamicObject detailObject : detailObjects) {
                // Scores are added up as int values before dividing.
                score += detailObject.getInt("score");
            }
            BigDecimal scoreBD = new BigDecimal(score);
            BigDecimal sizeBD = new BigDecimal(detailObjects.length);
            // Averages to two decimals with rounding mode 4, half-up: scores 80 and 85 give 165 /
            // 2 = 82.50, and 80, 90 and 86 give 256 / 3 = 85.333, rounded to 85.33.
            return scoreBD.divide(sizeBD, 2, 4);
        }else {
            // With no matching details the score is zero, so no division by zero is attempted.
            return new BigDecimal(0);
        }
    }

    /**
     * 调整旧数据为是否最新
     * @param resultIds 结果ids
     */
    private static void updateOldExamDetails(List<Long> resultIds) {
        // An empty list returns before querying, so no empty in-filter is built.
        int size = resultIds.size();
        if (size == 0){
            return;
        }
        // Every current detail of the listed results is flagged non-newest and written back with
        // update.
        QFilter resultFilter = new QFilter("isnewest","=",true).and(new QFilter("result","in",resultIds));
        DynamicObject[] detailsObjects = detailsServiceHelper.query("isnewest", new QFilter[]{resultFilter});
        for (DynamicObject detailsObject : detailsObjects) {
            detailsObject.set("isnewest",false);
        }
        detailsServiceHelper.update(detailsObjects);
    }

    /**
     * 调整旧数据为是否最新
     * @param employee 人员id
     * @param examPersonIds 考评人ids
     */
    private static void updateOldExamDetails(Long employee,List<Long> examPersonIds) {
        // Clears the flag only on this employee's details from the given exam persons; details
        // from the employee's other exam persons stay newest.
        QFilter commonFilter = new QFilter("bemployee","=",employee).and("isnewest", "=",true);
        QFilter personFilter = new QFilter("examperson","in",examPersonIds);
        DynamicObject[] objects = detailsServiceHelper.query("isnewest", new QFilter[]{commonFilter, personFilter});
        if (objects.length > 0){
            for (DynamicObject object : objects) {
                object.set("isnewest",false);
            }
            detailsServiceHelper.update(objects);
        }
    }

    /**
     * 批量调整旧数据为是否最新
     * @param employees 员工ids
     * @param examPersonMap 考评人ids
     */
    private static void updateOldExamDetailsBatch(List<Long> employees, Map<Long, List<Long>> examPersonMap) {
        int size = employees.size();
        QFilter commonFilter = new QFilter("isnewest", "=", true);
        // The filter starts from a condition that is never true, so each employee's clause can be
        // OR-ed onto it, and with no employees nothing matches. Example: e1 with [p1, p2] and e2
        // with [p3] give false OR (bemployee e1 and examperson in p1, p2) OR (bemployee e2 and
        // examperson in p3).
        QFilter empAndaskPersonFilter = new QFilter("1", "!=", 1);
        for (int i = 0; i < size; i++) {
            Long employee = employees.get(i);
            List<Long> examPersons = examPersonMap.get(employee);
            QFilter everyEmpFilter = new QFilter("bemployee", "=", employee).and("examperson", "in", examPersons);
            empAndaskPersonFilter = empAndaskPersonFilter.or(everyEmpFilter);
        }
        DynamicObject[] oldObjects = detailsServiceHelper.query("isnewest", new QFilter[]{commonFilter, empAndaskPersonFilter});
        if (oldObjects.length > 0){
            for (DynamicObject oldObject : oldObjects) {
                oldObject.set("isnewest",false);
            }
            detailsServiceHelper.save(oldObjects);
        }
    }

    /**
     * 获取模板的考评内容实体
     * @param templateId 考评模板id
     * @return DynamicObjectCollection
     */
    private static DynamicObjectCollection getTemplateEntry(Long templateId) {
        // Loads the template by id; its entryentity rows are the exam items copied into each new
        // detail.
        DynamicObject templateObjects = templateServiceHelper.queryOne(templateId);
        return templateObjects.getDynamicObjectCollection("entryentity");
    }

}
