/*
 * Stores consultation outcomes for employees in two entities: one result row per employee, and
 * detail rows for each person asked about that employee. sendAskMessageToUser sends the request
 * message and reserves a detail id before any detail row exists. updateAskResult and
 * updateAskResultBatch create or update the result row and return its id. newAskDetails and
 * newAskDetailsBatch then build detail rows that point to that result and take their ids from
 * detailMap, keyed by message id. Before new detail rows are saved, older rows for the same
 * employee and asked person lose their isnewest flag.
 */
package kd.hr.hers.business.reg;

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

public class RegAskServiceHelper {

    /**
     * Entity name used both for the result helper and for reserving result row ids.
     */
    private static final String PAGE_REGASKRESULT =  "hers_regaskresult";

    /**
     * Entity name used both for the details helper and for reserving detail row ids in
     * sendAskMessageToUser.
     */
    private static final String PAGE_REGASKDETAILS =  "hers_regaskdetails";

    /**
     * Shared, publicly reachable helpers bound to the two entities; every method here reads and
     * writes through them.
     */
    public static final HRBaseServiceHelper resultServiceHelper = new HRBaseServiceHelper(PAGE_REGASKRESULT);

    public static final HRBaseServiceHelper detailsServiceHelper = new HRBaseServiceHelper(PAGE_REGASKDETAILS);

    /**
     * Upserts by employee: an existing row is reused, otherwise a blank one is made; person is
     * overwritten either way, and the id read back from saveOne is returned.
     */
    public static Long updateAskResult(Long employee, Long personId, String askResult) {
        QFilter filter = new QFilter("bemployee", "=", employee);
        DynamicObject result = resultServiceHelper.queryOne("bemployee,person,askresult",new QFilter[]{filter});

        if (result == null) {
            result = resultServiceHelper.generateEmptyDynamicObject();
        }

        result.set("bemployee", employee);
        result.set("person", personId);

        // A null askResult is stored as an empty string, so the field is never left null.
        if (askResult != null) {
            result.set("askresult", askResult);
        } else {
            result.set("askresult", "");
        }
        DynamicObject saveResult = (DynamicObject) resultServiceHelper.saveOne(result);
        return saveResult.getLong("id");
    }

    /**
     * employees and personIds are parallel lists matched by index; the returned map sends each
     * employee to its result row id, whether that row already existed or was just created.
     */
    public static Map<Long, Long> updateAskResultBatch(List<Long> employees, List<Long> personIds, String askResult) {
        QFilter filter = new QFilter("bemployee", "in", employees);
        DynamicObject[] resultObjets = resultServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});

        DynamicObjectCollection objects = new DynamicObjectCollection();
        Map<Long, Long> resultMap = new HashMap<>(resultObjets.length);
        List<Long> existResults = new ArrayList<>(resultObjets.length);
        // Existing rows get the new askResult, but their person field is left as stored.
        for (int i=0; i<resultObjets.length; i++) {
            DynamicObject resultObjet = resultObjets[i];
            existResults.add(resultObjet.getLong("bemployee"));
            if (askResult != null) {
                resultObjet.set("askresult", askResult);
            } else {
                resultObjet.set("askresult", "");
            }
            objects.add(resultObjet);
            resultMap.put(resultObjet.getLong("bemployee"), resultObjet.getLong("id"));
        }
        // One id is reserved for every input employee, and a new row takes the id at its own
        // index, so slots belonging to existing employees go unused; for employees [A,B,C] with
        // only B stored, A gets ids[0] and C gets ids[2].
        int size = employees.size();
        long[] ids = ORM.create().genLongIds(PAGE_REGASKRESULT,size);
        for (int i=0; i<size; i++) {
            if(!existResults.contains(employees.get(i))) {
                DynamicObject newResult = resultServiceHelper.generateEmptyDynamicObject();
                newResult.set("bemployee", employees.get(i));
                newResult.set("person", personIds.get(i));
                newResult.set("askresult", askResult != null ? askResult : "");
                // The id is set before saving so that resultMap can carry it.
                Long id = ids[i];
                newResult.set("id", id);
                objects.add(newResult);
                resultMap.put(employees.get(i), id);
            }
        }
        // Updated and new rows go out in one save call.
        resultServiceHelper.save(objects);
        return resultMap;
    }

    /**
     * askPersonIds and messageIds are parallel lists; each row's id comes from detailMap by
     * message id, while role here is looked up by asked-person id.
     */
    public static void newAskDetails(Long employee, Long personId , List<Long> askPersonIds, Long resultId, List<Long> messageIds, Map<Long, Long> detailMap, Map<Long, String> roleMap) {
        int size = askPersonIds.size();
        DynamicObjectCollection detailsObjects = new DynamicObjectCollection();
        for(int i=0; i<size; i++) {
            DynamicObject detailsObject = detailsServiceHelper.generateEmptyDynamicObject();
            detailsObject.set("id", detailMap.get(messageIds.get(i)));
            detailsObject.set("bemployee", employee);
            detailsObject.set("person", personId);
            detailsObject.set("askperson", askPersonIds.get(i));
            detailsObject.set("role", roleMap.get(askPersonIds.get(i)));
            detailsObject.set("result", resultId);
            detailsObject.set("message", messageIds.get(i));
            // Initiator is the current request user, and the time is taken per row.
            detailsObject.set("initiator", RequestContext.get().getUserId());
            detailsObject.set("initiatetime", new Date());
            detailsObject.set("status", "1020");
            detailsObject.set("isnewest", true);
            // Old rows are flagged as not newest before this collection is saved, so the rows just
            // built keep isnewest true.
            detailsObjects.add(detailsObject);
        }
        //置旧数据isnewest为false
        updateOldAskDetails(employee, askPersonIds);
        //保存新数据
        detailsServiceHelper.save(detailsObjects);
    }

    /**
     * personIds and resultIds share the index of employees, and each employee's askPersonMap and
     * messageMap lists are parallel; an employee missing from askPersonMap gives a null list, and
     * the size call throws.
     */
    public static void newAskDetailsBatch(List<Long> employees, List<Long> personIds, List<Long> resultIds, Map<Long, List<Long>> askPersonMap, Map<Long, List<Long>> messageMap, Map<Long, Long> detailMap, Map<Long, String> roleMap) {
        int employeeSize = employees.size();
        DynamicObjectCollection detailsObjects = new DynamicObjectCollection();
        for(int i=0; i<employeeSize; i++) {
            Long employee = employees.get(i);
            List<Long> askPersons = askPersonMap.get(employee);
            List<Long> messages = messageMap.get(employee);
            int askPersonSize = askPersons.size();
            for(int x=0; x<askPersonSize; x++) {
                DynamicObject detailsObject = detailsServiceHelper.generateEmptyDynamicObject();
                detailsObject.set("id", detailMap.get(messages.get(x)));
                detailsObject.set("bemployee", employee);
                detailsObject.set("person", personIds.get(i));
                detailsObject.set("result", resultIds.get(i));
                detailsObject.set("askperson", askPersons.get(x));
                // In the batch path, role is looked up by message id, not by asked person.
                detailsObject.set("role", roleMap.get(messages.get(x)));
                detailsObject.set("message", messages.get(x));
                detailsObject.set("initiator", RequestContext.get().getUserId());
                detailsObject.set("initiatetime", new Date());
                detailsObject.set("status", "1020");
                detailsObject.set("isnewest", true);
                detailsObjects.add(detailsObject);
            }
        }
        //置旧数据isnewest为false
        updateOldAskDetailsBatch(employees, askPersonMap);
        //保存新数据
        detailsServiceHelper.save(detailsObjects);
    }

    /**
     * Returns a map with the keys messageId and detailId, so the caller can link the sent message
     * to the detail id reserved here.
     */
    public static Map<String, Long> sendAskMessageToUser(Long employee, String personName,Long person, Long askPerson) {
        Map<String, Long> result = new HashMap<>();

        // Reserved before any row exists so that the reply link can carry it and the later detail
        // row can use it as its id.
        Long detailId = ORM.create().genLongId(PAGE_REGASKDETAILS);
        String title = ResManager.loadKDString("请对", "RegAskServiceHelper_0", "hr-hers-business", new Object[0])
                + personName + ResManager.loadKDString("进行转正征询评价", "RegAskServiceHelper_1", "hr-hers-business", new Object[0]);
        String content = ResManager.loadKDString("关于", "RegAskServiceHelper_2", "hr-hers-business", new Object[0])
                + personName + ResManager.loadKDString("转正征询情况，请进行评价！", "RegAskServiceHelper_3", "hr-hers-business", new Object[0]);
        String contentUrl = UrlService.getDomainContextUrl()+"/?formId=hers_regaskreply&person="
                + person + "&askperson=" + askPerson + "&employee=" + employee + "&detailId=" + detailId;
        String tag = ResManager.loadKDString("转正征询", "RegAskServiceHelper_4", "hr-hers-business", new Object[0]);

        // When someone is asked about themselves, the title and content switch to self-evaluation
        // text; the link and tag stay the same.
        if(person.equals(askPerson)) {
            title = ResManager.loadKDString("转正征询评价，请注意查看！", "RegAskServiceHelper_5", "hr-hers-business", new Object[0]);
            content = ResManager.loadKDString("请进行自我评价！", "RegAskServiceHelper_6", "hr-hers-business", new Object[0]);
        }
        long messageId = RegMessageServiceHelper.sendMessage(title, content, contentUrl, askPerson, tag);
        result.put("messageId", messageId);
        result.put("detailId", detailId);
        return result;
    }


    /**
     * Clears isnewest on this employee's current rows for the given asked persons; nothing is
     * written when no row matches.
     */
    private static void updateOldAskDetails(Long employee, List<Long> askPersonIds) {
        QFilter filter = new QFilter("bemployee", "=", employee)
                .and("askperson", "in", askPersonIds)
                .and("isnewest", "=", true);
        DynamicObject[] objects = detailsServiceHelper.query("isnewest", new QFilter[]{filter});
        if (objects.length > 0) {
            for (DynamicObject object : objects) {
                object.set("isnewest", false);
            }
            detailsServiceHelper.update(objects);
        }
    }

    private static void updateOldAskDetailsBatch(List<Long> employees, Map<Long, List<Long>> askPersonMap) {

        int size = employees.size();
        QFilter commonFilter = new QFilter("isnewest", "=", true);
        // Always-false seed, so that each employee's clause can be ORed onto it; with employees
        // [A,B] the query becomes isnewest AND (false OR (A and A's asked persons) OR (B and B's
        // asked persons)), and an empty list matches no rows.
        QFilter empAndaskPersonFilter = new QFilter("1", "!=", 1);
        for (int i=0; i<size; i++) {
            Long employee = employees.get(i);
            List<Long> askPersons = askPersonMap.get(employee);
            QFilter everyEmpFilter = new QFilter("bemployee", "=", employee).and("askperson", "in", askPersons);
            empAndaskPersonFilter = empAndaskPersonFilter.or(everyEmpFilter);
        }

        DynamicObject[] oldObjects = detailsServiceHelper.query("isnewest", new QFilter[]{commonFilter, empAndaskPersonFilter});
        if (oldObjects.length > 0) {
            for (DynamicObject oldObject : oldObjects) {
                oldObject.set("isnewest", false);
            }
            detailsServiceHelper.save(oldObjects);
        }
    }
}
