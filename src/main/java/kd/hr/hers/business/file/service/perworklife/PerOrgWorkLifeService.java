/*
 * Rebuilds the per-person organisation seniority table hers_perorgworklife from the working-life
 * records in hers_perworkinglife, using the calculation rule stored on the first hers_workliferule
 * record. Each rule runs its own seniority task plus two shared tasks, one mapping each department
 * to its company and group and one listing each person's effective departments, on a three-thread
 * pool. A CountDownLatch of three joins the tasks, with a ten-minute limit, and threadCalResult
 * carries their results back. The "last" and "first" rules turn left and right date boundaries per
 * person and org into years; the "total" rule sums stored servicelength values. All existing
 * output records are deleted just before the new ones are saved; the latch and result map are
 * instance fields shared by a whole run of the singleton.
 */
package kd.hr.hers.business.file.service.perworklife;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerOrgWorkLifeService {
    private static Log log = LogFactory.getLog(PerOrgWorkLifeService.class);
    /**
     * Static and shared by every caller. Each run submits exactly three tasks, so one run's tasks
     * can all run at once when nothing else holds the pool.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("PerOrgWorkLifeService",3);
    /**
     * Replaced at the start of each calculateByRule* call before any task is submitted. Every task
     * counts down in a finally block, so a task that throws still releases the wait.
     */
    private CountDownLatch countDownLatch;
    /**
     * Task results keyed by the name of the method that produced them. A task that throws leaves
     * its key unset, and the callers then throw without saving.
     */
    private ConcurrentHashMap<String,Object> threadCalResult= new ConcurrentHashMap<>();

    /**
     * Entity names: the output table, the rule table and the source table read by every query
     * below.
     */
    private static final String PAGE_PERORGWORKLIFE = "hers_perorgworklife";
    private static final String PAGE_WORKLIFERULE = "hers_workliferule";
    private static final String PAGE_PERWORKINGLIFE = "hers_perworkinglife";
    /**
     * These three names are both output field names and the keys of the inner maps that split a
     * person's results into department, company and group parts.
     */
    private static final String FIELD_DEPSERVICELENGTH = "depservicelength";
    private static final String FIELD_COMSERVICELENGTH = "comservicelength";
    private static final String FIELD_GROUPSERVICELENGTH = "groupservicelength";
    private static final String FIELD_CALCULATERULE = "calculaterule";
    private static final String FIELD_STARTDATE = "startdate";
    private static final String FIELD_ENDDATE = "enddate";
    private static final String FIELD_SERVICELENGTH = "servicelength";
    private static final String FIELD_ADMINORGTYPESTD = "adminorgtypestd";
    private static final String FIELD_POSSTATUS = "posstatus";
    private static final String FIELD_SOURCEOP = "sourceop";
    /**
     * sourceop value that marks the entry records used by the "last" rule to find each person's
     * latest entry.
     */
    private static final String SOURCEOP_ENTRY = "1";
    /**
     * posstatus values: "1" selects effective rows in the queries and is written for effective
     * departments; "-1" is written for every other department.
     */
    private static final String POSSTATUS_EFFECT = "1";
    private static final String POSSTATUS_STOP = "-1";
    private static final String FIELD_ADMINORG = "adminorg";
    private static final String FIELD_EVENTID = "event";
    private static final String FIELD_PERSON = "person";
    private static final String FIELD_ID = "id";
    private static final String FIELD_CREATOR = "creator";
    private static final String FIELD_CREATETIME = "createtime";

    /**
     * Org type values that route each row to the department, company or group map. They are
     * compared with Long.equals against row values, so they must stay Long.
     */
    private static final Long ADMIN_TYPESTD_DEP = 1040L;
    private static final Long ADMIN_TYPESTD_COM = 1020L;
    private static final Long ADMIN_TYPESTD_GRO = 1010L;
    /**
     * Every query reads these columns, and all filter and groupBy expressions below refer only to
     * them.
     */
    private static final String SELECT_FIELD = "id,person,startdate,enddate,servicelength,adminorgtypestd,posstatus,adminorg,event,sourceop";

    /**
     * 私有化静态变量
     */
    private static final PerOrgWorkLifeService workLifeService = new PerOrgWorkLifeService();

    /**
     * 构造单例模式
     */
    public static PerOrgWorkLifeService getInstance() {
        return workLifeService;
    }

    /**
     * Output helper used to make the empty record template, to delete all old records and to save
     * the new set.
     */
    private static final HRBaseServiceHelper orgWorkLifeHelper = new HRBaseServiceHelper(PAGE_PERORGWORKLIFE);

    /**
     * 根据规则计算所有年资数据
     */
    public void calculateAllOrgWorkLifeByRule(){
        // Every rule record is read, but only the first one's value is used. With no rule records
        // the method returns and the output table is left as it is.
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper(PAGE_WORKLIFERULE);
        DynamicObjectCollection ruleColl = ruleHelper.queryOriginalCollection(FIELD_CALCULATERULE, new QFilter[0]);
        if(ruleColl.size() == 0){
            return ;
        }

        // The table is cleared only just before new records are saved. A rule value other than
        // 1, 2 or 3 leaves it empty.
        threadCalResult.clear();

        // A null rule value would make the String switch below throw NullPointerException.
        String rule = ruleColl.get(0).getString(FIELD_CALCULATERULE);
        // Because threadCalResult was emptied just above, results left by an earlier run on this
        // singleton cannot pass the null checks that each rule makes after waiting.
        switch(rule){
            case "1":
                calculateByRuleLast();
                break;
            case "2":
                calculateByRuleFirst();
                break;
            case "3":
                calculateByRuleTotal();
                break;
            default:
                // The "1"="1" filter matches every record.
                orgWorkLifeHelper.deleteByFilter(new QFilter[]{new QFilter("1","=",1)});
                break;
        }
    }

    /**
     * 按规则中规定 最近的一次为截至点 计算 部门年资、集团年资和公司年资
     * 求出离职或者调岗的部门的部门年资、集团年资和公司年资, 求出现职人员的部门年资、集团年资和公司年资
     */
    private void calculateByRuleLast(){
        // The count of 3 matches this task plus the two submitted by runCommonTask; a different
        // number of tasks would make await return early or run into the timeout.
        countDownLatch = new CountDownLatch(3);
        // Exceptions are only logged, by message; the missing result key is what signals failure
        // to the caller after the wait.
        threadPool.execute(()-> {
            try{
                Map<Long,Map<String,Map<Long,BigDecimal>>>
                        perDepComGroSer = getPerDepComGroSerByRuleLast();
                threadCalResult.put("getPerDepComGroSerByRuleLast",perDepComGroSer);
            }catch (Exception e){
                log.error(e.getMessage());
            }finally {
                countDownLatch.countDown();
            }
        });

        // Must follow the latch creation, because the shared tasks count down whatever
        // countDownLatch holds when they finish.
        runCommonTask();

        try {
            // Waits at most ten minutes. On a timeout or an interrupt the method goes on to the
            // null checks below, which then throw unless every task has already stored its result.
            boolean await = countDownLatch.await(10, TimeUnit.MINUTES);
            if(!await){
                log.warn("await result is false");
            }
        } catch (InterruptedException e) {
            log.error(e.getMessage());
        }

        // If any task failed or has not finished, nothing is saved and the run fails.
        if(threadCalResult.get("getPerDepComGroSerByRuleLast") == null ||
                threadCalResult.get("getDepComGroRelation") == null ||
                threadCalResult.get("getDepOrgEffectPosstatus") == null){
            throw new KDException("org work life calculation failed or timed out");
        }
        // The casts match the types each task stores under its key.
        Map<Long,Map<String,Map<Long,BigDecimal>>> perDepComGroSer =
                (Map<Long,Map<String,Map<Long,BigDecimal>>>) threadCalResult.get("getPerDepComGroSerByRuleLast");
        Map<Long,Map<Long,Long>> depComGroRelation =
                (Map<Long,Map<Long,Long>>)threadCalResult.get("getDepComGroRelation");
        Map<Long,Set<Long>> depOrgEffectPosstatus =
                (Map<Long,Set<Long>>)threadCalResult.get("getDepOrgEffectPosstatus");

        // Department rows of the source table drive the output; the three maps only supply the
        // values.
        saveDataToDbByRule(perDepComGroSer,depComGroRelation,depOrgEffectPosstatus);
    }


    /**
     * 按规则中规定 最早的一次为起始点 计算 部门年资、集团年资和公司年资
     */
    private void calculateByRuleFirst(){
        // Same three-task layout as calculateByRuleLast, differing only in the seniority task and
        // its result key.
        countDownLatch = new CountDownLatch(3);
        threadPool.execute(()-> {
            try{
                Map<Long, Map<String, Map<Long, BigDecimal>>>
                        perDepComGroSer = getPerDepComGroSerByRuleFirst();
                threadCalResult.put("getPerDepComGroSerByRuleFirst",perDepComGroSer);
            }catch (Exception e){
                log.error(e.getMessage());
            }finally {
                countDownLatch.countDown();
            }
        });

        runCommonTask();

        try {
            boolean await = countDownLatch.await(10,TimeUnit.MINUTES);
            if(!await){
                log.warn("await result is false");
            }
        } catch (InterruptedException e) {
            log.error(e.getMessage());
        }

        // Any missing result means a task threw or is still running, so the run fails before
        // anything is deleted or saved.
        if(threadCalResult.get("getPerDepComGroSerByRuleFirst") == null ||
                threadCalResult.get("getDepComGroRelation") == null ||
                threadCalResult.get("getDepOrgEffectPosstatus") == null){
            throw new KDException("org work life calculation failed or timed out");
        }
        Map<Long,Map<String,Map<Long,BigDecimal>>> perDepComGroSer =
                (Map<Long,Map<String,Map<Long,BigDecimal>>>) threadCalResult.get("getPerDepComGroSerByRuleFirst");
        Map<Long,Map<Long,Long>> depComGroRelation =
                (Map<Long,Map<Long,Long>>)threadCalResult.get("getDepComGroRelation");
        Map<Long,Set<Long>> depOrgEffectPosstatus =
                (Map<Long,Set<Long>>)threadCalResult.get("getDepOrgEffectPosstatus");

        saveDataToDbByRule(perDepComGroSer,depComGroRelation,depOrgEffectPosstatus);
    }

    /**
     * 按规则中规定 累计求和 计算 部门年资、集团年资和公司年资
     */
    private void calculateByRuleTotal(){
        // Same layout again. The task here yields only company and group sums; department sums are
        // computed below from a fresh query.
        countDownLatch = new CountDownLatch(3);
        threadPool.execute(()-> {
            try{
                // Holds, per person, the summed servicelength for each company and group org.
                Map<Long,Map<String,Map<Long,BigDecimal>>> groComSumSer = getPerComGroSumSerByRuleTotal();
                threadCalResult.put("getPerComGroSumSerByRuleTotal", groComSumSer);
            }catch (Exception e){
                log.error(e.getMessage());
            }finally {
                countDownLatch.countDown();
            }
        });

        runCommonTask();

        try {
            boolean await = countDownLatch.await(10,TimeUnit.MINUTES);
            if(!await){
                log.warn("await result is false");
            }
        } catch (InterruptedException e) {
            log.error(e.getMessage());
        }

        if(threadCalResult.get("getPerComGroSumSerByRuleTotal") == null ||
                threadCalResult.get("getDepComGroRelation") == null ||
                threadCalResult.get("getDepOrgEffectPosstatus") == null){
            throw new KDException("org work life calculation failed or timed out");
        }
        Map<Long,Map<String,Map<Long,BigDecimal>>> groComSumSer =
                (Map<Long,Map<String,Map<Long,BigDecimal>>>) threadCalResult.get("getPerComGroSumSerByRuleTotal");
        Map<Long,Map<Long,Long>> depComGroRelation =
                (Map<Long,Map<Long,Long>>)threadCalResult.get("getDepComGroRelation");
        Map<Long,Set<Long>> depOrgEffectPosstatus =
                (Map<Long,Set<Long>>)threadCalResult.get("getDepOrgEffectPosstatus");

        // The department rows are grouped by person, type and org with servicelength summed, so
        // this rule writes one record per person and department, unlike saveDataToDbByRule, which
        // writes one per source row.
        DataSet adminOrgDataSet = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                SELECT_FIELD,new QFilter[0],null);
        GroupbyDataSet depGroupDataSet = adminOrgDataSet.filter(FIELD_ADMINORGTYPESTD + "=" + ADMIN_TYPESTD_DEP)
                        .groupBy(new String[]{FIELD_PERSON,FIELD_ADMINORGTYPESTD,FIELD_ADMINORG})
                        .sum(FIELD_SERVICELENGTH);
        DataSet depSerDataSet = depGroupDataSet.finish();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // Each output record is cloned from this single empty template rather than generated anew.
        DynamicObject workLifeEmptyDy = orgWorkLifeHelper.generateEmptyDynamicObject();

        while(depSerDataSet.hasNext()){
            Row rowData = depSerDataSet.next();
            Long personId = rowData.getLong(FIELD_PERSON);
            Long adminorgId = rowData.getLong(FIELD_ADMINORG);

            DynamicObject orgWorkLifeDy = (DynamicObject) OrmUtils.clone(workLifeEmptyDy,false,false);
            BigDecimal depServiceLength = rowData.getBigDecimal(FIELD_SERVICELENGTH);

            // A department counts as effective if any of the person's records in it has posstatus
            // "1". For example, a person with a stopped and an effective record in the same
            // department gets "1".
            Set<Long> effectDepOrgSet = depOrgEffectPosstatus.get(personId);
            if(effectDepOrgSet != null && effectDepOrgSet.contains(adminorgId)){
                orgWorkLifeDy.set(FIELD_POSSTATUS,POSSTATUS_EFFECT);
            }else{
                orgWorkLifeDy.set(FIELD_POSSTATUS,POSSTATUS_STOP);
            }

            // The department needs a mapping in depComGroRelation and the person an entry in
            // groComSumSer; both lookups are dereferenced without null checks.
            Map<Long,Long> comGroRelation = depComGroRelation.get(adminorgId);
            Long comAdminOrgId = comGroRelation.get(ADMIN_TYPESTD_COM);
            Long groAdminOrgId = comGroRelation.get(ADMIN_TYPESTD_GRO);

            Map<String,Map<Long,BigDecimal>> comGroServiceSum = groComSumSer.get(personId);
            Map<Long, BigDecimal> comService = comGroServiceSum.get(FIELD_COMSERVICELENGTH);
            // Company seniority is the person's total servicelength over all records of that
            // company, not only those tied to this department; group seniority is built the same
            // way.
            BigDecimal comServiceLength = comService.get(comAdminOrgId);

            Map<Long, BigDecimal> groService = comGroServiceSum.get(FIELD_GROUPSERVICELENGTH);
            BigDecimal groServiceLength = groService.get(groAdminOrgId);

            orgWorkLifeDy.set(FIELD_DEPSERVICELENGTH, depServiceLength);
            orgWorkLifeDy.set(FIELD_COMSERVICELENGTH, comServiceLength);
            orgWorkLifeDy.set(FIELD_GROUPSERVICELENGTH, groServiceLength);
            orgWorkLifeDy.set(FIELD_ADMINORG,adminorgId);
            orgWorkLifeDy.set(FIELD_PERSON,personId);
            orgWorkLifeDy.set(FIELD_CREATOR,1);
            orgWorkLifeDy.set(FIELD_CREATETIME,new Date());

            collection.add(orgWorkLifeDy);
        }
        // Deleting and saving come after the loop and after closing both data sets, so an
        // exception while building the records leaves the old table untouched.
        depSerDataSet.close();
        adminOrgDataSet.close();
        orgWorkLifeHelper.deleteByFilter(new QFilter[]{new QFilter("1","=",1)});
        orgWorkLifeHelper.save(collection);
    }

    /**
     * 最近的记录作为基点计算各单位年资
     */
    private Map<Long,Map<String,Map<Long,BigDecimal>>> getPerDepComGroSerByRuleLast(){
        // First pass: for each person, the latest start date among the entry records (sourceop
        // "1"), grouped by person, type and org and reduced with max.
        DataSet lastEntryDataSet = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                SELECT_FIELD,new QFilter[0],null);
        GroupbyDataSet lastEntryGroupDataSet = lastEntryDataSet.filter(FIELD_SOURCEOP + "='" + SOURCEOP_ENTRY +"'")
                        .groupBy(new String[]{FIELD_PERSON,FIELD_ADMINORGTYPESTD,FIELD_ADMINORG})
                        .max(FIELD_STARTDATE);
        ZoneId zone = ZoneId.systemDefault();

        DataSet lastDataSet = lastEntryGroupDataSet.finish();
        Map<Long,LocalDate> personLastEntry = new HashMap<>(16);
        while(lastDataSet.hasNext()){
            Row rowData = lastDataSet.next();
            Long personId = rowData.getLong(FIELD_PERSON);
            Date startDate = rowData.getDate(FIELD_STARTDATE);

            // The latest start date over all of the person's entry groups is the last entry.
            LocalDate startLocalDate = LocalDateTime.ofInstant(startDate.toInstant(),zone).toLocalDate();
            // merge with laterDate keeps the maximum across the person's groups. For example,
            // group maxima on day 100 and day 250 leave day 250 as the last entry.
            personLastEntry.merge(personId,startLocalDate,PerOrgWorkLifeService::laterDate);
        }
        lastDataSet.close();
        lastEntryDataSet.close();

        // Second pass over every record: rows that start before the person's last entry go to
        // lefRowId, rows on or after it go to righRowId, and righPerOrg notes which orgs of each
        // type appear in the recent part.
        DataSet allData = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                SELECT_FIELD,new QFilter[0],null);
        Set<Long> righRowId = new HashSet<>();
        Set<Long> lefRowId = new HashSet<>();
        Map<Long,Map<String,Set<Long>>> righPerOrg = new HashMap<>();
        while(allData.hasNext()){
            Row rowData = allData.next();
            Long personId = rowData.getLong(FIELD_PERSON);
            Date startDate = rowData.getDate(FIELD_STARTDATE);
            Long id = rowData.getLong(FIELD_ID);
            Long orgTypeId = rowData.getLong(FIELD_ADMINORGTYPESTD);
            Long adminorgId = rowData.getLong(FIELD_ADMINORG);

            LocalDate startLocalDate = LocalDateTime.ofInstant(startDate.toInstant(),zone).toLocalDate();
            LocalDate lastEntryDate = personLastEntry.get(personId);

            // A row starting on the last entry date itself is not before it, so it belongs to the
            // recent part. Each person read here needs an entry date, since the looked-up value is
            // used without a null check.
            if(startLocalDate.isBefore(lastEntryDate)){
                lefRowId.add(id);
            }else{
                righRowId.add(id);

                Map<String,Set<Long>> orgMap = righPerOrg.computeIfAbsent(personId,key -> new HashMap<>());
                if(ADMIN_TYPESTD_GRO.equals(orgTypeId)){
                    Set<Long> groOrgSet = orgMap.computeIfAbsent(FIELD_GROUPSERVICELENGTH, groService -> new HashSet<>());
                    groOrgSet.add(adminorgId);
                    orgMap.put(FIELD_GROUPSERVICELENGTH,groOrgSet);
                }else if(ADMIN_TYPESTD_COM.equals(orgTypeId)){
                    Set<Long> comOrgSet = orgMap.computeIfAbsent(FIELD_COMSERVICELENGTH, comService -> new HashSet<>());
                    comOrgSet.add(adminorgId);
                    orgMap.put(FIELD_COMSERVICELENGTH,comOrgSet);
                }else if(ADMIN_TYPESTD_DEP.equals(orgTypeId)){
                    Set<Long> depOrgSet = orgMap.computeIfAbsent(FIELD_DEPSERVICELENGTH, depService -> new HashSet<>());
                    depOrgSet.add(adminorgId);
                    orgMap.put(FIELD_DEPSERVICELENGTH,depOrgSet);
                }
            }

        }
        allData.close();

        // Older rows give left boundaries only for orgs missing from the recent part. For example,
        // if a person left department A, re-entered and worked in A again, A starts from its
        // earliest date on or after the re-entry, while an org seen only before the re-entry keeps
        // its earliest start.
        Map<Long, Map<String, Map<Long, LocalDate>>> lefMap = getLeftBord(new QFilter("id","in",lefRowId),righPerOrg);
        Map<Long, Map<String, Map<Long, LocalDate>>> righMap = getLeftBord(new QFilter("id","in",righRowId),null);
        Map<Long, Map<String, Map<Long, LocalDate>>> perOrgDateLeft = new HashMap<>();
        // righMap is merged last, so its dates win if both maps hold the same person, type and
        // org.
        contactMap(perOrgDateLeft,lefMap);
        contactMap(perOrgDateLeft,righMap);

        // Right boundaries do not depend on the split: today for effective rows, otherwise the end
        // date, taking the latest per org.
        Map<Long,Map<String,Map<Long,LocalDate>>> perOrgDateRight = getRightBord();
        return getPerDepComGroSerByBord(perOrgDateLeft,perOrgDateRight);
    }

    /**
     * 最早的记录作为基点
     */
    private Map<Long,Map<String,Map<Long,BigDecimal>>> getPerDepComGroSerByRuleFirst(){
        // With no filter and no skip set, each org's left boundary is the earliest start date over
        // all of the person's records in it.
        Map<Long, Map<String, Map<Long, LocalDate>>> perOrgDateLeft = getLeftBord(null,null);

        Map<Long,Map<String,Map<Long,LocalDate>>> perOrgDateRight = getRightBord();

        return getPerDepComGroSerByBord(perOrgDateLeft,perOrgDateRight);
    }

    /**
     * 累计求和作为年资
     */
    private Map<Long,Map<String,Map<Long,BigDecimal>>> getPerComGroSumSerByRuleTotal(){
        // Only group and company rows are summed here; the grouping by person, type and org gives
        // one sum per org.
        DataSet allDatas = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                SELECT_FIELD,new QFilter[0],null);

        GroupbyDataSet groComSerGroupDataSet = allDatas.filter(FIELD_ADMINORGTYPESTD + "=" + ADMIN_TYPESTD_GRO +
                                " or " + FIELD_ADMINORGTYPESTD + "=" + ADMIN_TYPESTD_COM)
                        .groupBy(new String[]{FIELD_PERSON,FIELD_ADMINORGTYPESTD,FIELD_ADMINORG})
                        .sum(FIELD_SERVICELENGTH);

        DataSet groComSerDataSet = groComSerGroupDataSet.finish();

        Map<Long,Map<String,Map<Long,BigDecimal>>>
                groComSumSer = new HashMap<>(16);
        while(groComSerDataSet.hasNext()){
            Row rowData = groComSerDataSet.next();
            Long personId = rowData.getLong(FIELD_PERSON);
            Map<String,Map<Long,BigDecimal>>
                    perGroComMap = groComSumSer.computeIfAbsent(personId, key->new HashMap<>());

            BigDecimal serviceLength = rowData.getBigDecimal(FIELD_SERVICELENGTH);
            Long orgTypeId = rowData.getLong(FIELD_ADMINORGTYPESTD);
            Long adminorgId = rowData.getLong(FIELD_ADMINORG);
            if(ADMIN_TYPESTD_GRO.equals(orgTypeId)){
                Map<Long,BigDecimal> groSerMap = perGroComMap.computeIfAbsent(FIELD_GROUPSERVICELENGTH,groService-> new HashMap<>());
                // The group key includes the org, so each org is put once per person and no
                // earlier sum is overwritten.
                groSerMap.put(adminorgId,serviceLength);
                perGroComMap.put(FIELD_GROUPSERVICELENGTH,groSerMap);
            }else if(ADMIN_TYPESTD_COM.equals(orgTypeId)) {
                Map<Long,BigDecimal> comSerMap = perGroComMap.computeIfAbsent(FIELD_COMSERVICELENGTH,groService-> new HashMap<>());
                comSerMap.put(adminorgId,serviceLength);
                perGroComMap.put(FIELD_COMSERVICELENGTH,comSerMap);
            }
            groComSumSer.put(personId, perGroComMap);
        }
        groComSerDataSet.close();
        allDatas.close();

        return groComSumSer;
    }

    /**
     * 获取员工和生效的部门的关系
     */
    private Map<Long, Set<Long>> getDepOrgEffectPosstatus(){
        // Maps each person to the department orgs in which they have at least one record with
        // posstatus "1".
        Map<Long,Set<Long>> perEffectPosstatus = new HashMap<>(16);
        DataSet perEffectDataSet = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                SELECT_FIELD,new QFilter[0],null);
        // posstatus is compared as a quoted string and adminorgtypestd as a number, matching how
        // the other filters treat them.
        DataSet posStatusSet = perEffectDataSet.filter(FIELD_POSSTATUS + "='" + POSSTATUS_EFFECT + "'")
                .filter(FIELD_ADMINORGTYPESTD + "=" + ADMIN_TYPESTD_DEP);

        while(posStatusSet.hasNext()){
            Row rowData = posStatusSet.next();
            // Reads the adminorg and person columns by their literal names, the same columns as
            // FIELD_ADMINORG and FIELD_PERSON.
            Long adminOrgId = rowData.getLong("adminorg");
            Long personId = rowData.getLong("person");

            Set<Long> effectAdminOrg = perEffectPosstatus.computeIfAbsent(personId,key->new HashSet<>());
            effectAdminOrg.add(adminOrgId);
            perEffectPosstatus.put(personId,effectAdminOrg);
        }
        posStatusSet.close();
        perEffectDataSet.close();
        return perEffectPosstatus;
    }

    /**
     * 获取部门与所属公司、集团的对应关系
     */
    private Map<Long, Map<Long, Long>> getDepComGroRelation(){
        // Records that share a person and an event are taken to belong together, so the company
        // and group rows of an event give the company and group of that event's department rows.
        DataSet allDatas = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                SELECT_FIELD,new QFilter[0],null);

        GroupbyDataSet groComSerGroupDataSet = allDatas.filter(FIELD_ADMINORGTYPESTD + "=" + ADMIN_TYPESTD_GRO +
                        " or " + FIELD_ADMINORGTYPESTD + "=" + ADMIN_TYPESTD_COM)
                .groupBy(new String[]{FIELD_PERSON,FIELD_EVENTID,FIELD_ADMINORGTYPESTD,FIELD_ADMINORG});

        DataSet groComDataSet = groComSerGroupDataSet.finish();

        Map<String,Long> comPerEventOrgMap = new HashMap<>();
        Map<String,Long> groPerEventOrgMap = new HashMap<>();
        while(groComDataSet.hasNext()){
            Row rowData = groComDataSet.next();
            Long orgTypeId = rowData.getLong(FIELD_ADMINORGTYPESTD);
            Long adminorgId = rowData.getLong(FIELD_ADMINORG);
            Long personId = rowData.getLong(FIELD_PERSON);
            Long eventId = rowData.getLong(FIELD_EVENTID);
            // Keyed by "person_event". If one person and event have several group or company orgs,
            // the last row read wins.
            String key = String.valueOf(personId)+"_"+String.valueOf(eventId);

            if(ADMIN_TYPESTD_GRO.equals(orgTypeId)){
                groPerEventOrgMap.put(key,adminorgId);
            }else if(ADMIN_TYPESTD_COM.equals(orgTypeId)){
                comPerEventOrgMap.put(key,adminorgId);
            }
        }
        groComDataSet.close();
        allDatas.close();

        // A second query supplies the department rows, which are matched to the maps above by the
        // same key.
        DataSet dataSet = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                SELECT_FIELD,new QFilter[0],null);
        GroupbyDataSet depSerGroupDataSet = dataSet.filter(FIELD_ADMINORGTYPESTD + "=" + ADMIN_TYPESTD_DEP)
                .groupBy(new String[]{FIELD_PERSON,FIELD_EVENTID,FIELD_ADMINORGTYPESTD,FIELD_ADMINORG});

        Map<Long,Map<Long,Long>> relationMap = new HashMap<>();
        DataSet depDataSet = depSerGroupDataSet.finish();
        while(depDataSet.hasNext()){
            Row rowData = depDataSet.next();

            Long adminorgId = rowData.getLong(FIELD_ADMINORG);
            Long personId = rowData.getLong(FIELD_PERSON);
            Long eventId = rowData.getLong(FIELD_EVENTID);
            String key = String.valueOf(personId)+"_"+String.valueOf(eventId);

            Long comAdminOrg = comPerEventOrgMap.get(key);
            Long groAdminOrg = groPerEventOrgMap.get(key);

            // Only a department that already got a full mapping is skipped, so the first person
            // and event giving both a company and a group fix the department's mapping; later
            // matches are ignored even when they differ.
            if(relationMap.containsKey(adminorgId)){
                continue;
            }

            // A department whose events never have both a company and a group stays out of the
            // map.
            if(comAdminOrg != null && groAdminOrg != null){
                Map<Long,Long> comGroMap = new HashMap<>();
                comGroMap.put(ADMIN_TYPESTD_GRO,groAdminOrg);
                comGroMap.put(ADMIN_TYPESTD_COM,comAdminOrg);

                relationMap.put(adminorgId,comGroMap);
            }
        }
        depDataSet.close();
        dataSet.close();
        return relationMap;
    }

    /**
     * 取每人每个组织最早的开始日期作为左边界, orgMap中已有的组织跳过
     */
    private Map<Long, Map<String, Map<Long, LocalDate>>> getLeftBord(QFilter queryFilter,Map<Long,Map<String,Set<Long>>> orgMap){
        // A null queryFilter reads every record. A non-null orgMap lists, per person and type, the
        // orgs to leave out of the result.
        ZoneId zone = ZoneId.systemDefault();
        DataSet allDatasMin;
        if(queryFilter != null){
            allDatasMin = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                    SELECT_FIELD,new QFilter[]{queryFilter},null);
        }else{
            allDatasMin = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                    SELECT_FIELD,new QFilter[0],null);
        }

        // Grouping by person, type and org and taking the minimum start date gives each org's
        // earliest start within the filtered rows.
        GroupbyDataSet perMinGroupDataSet = allDatasMin.groupBy(new String[]{FIELD_PERSON,FIELD_ADMINORGTYPESTD,FIELD_ADMINORG})
                .min(FIELD_STARTDATE);
        DataSet perMinDataSet = perMinGroupDataSet.finish();
        Map<Long, Map<String, Map<Long, LocalDate>>>
                perOrgDateLeft = new HashMap<>(16);
        while(perMinDataSet.hasNext()){
            Row rowData = perMinDataSet.next();
            Long personId = rowData.getLong(FIELD_PERSON);
            Long orgTypeId = rowData.getLong(FIELD_ADMINORGTYPESTD);
            Long adminorgId = rowData.getLong(FIELD_ADMINORG);
            Date startDate = rowData.getDate(FIELD_STARTDATE);

            LocalDate startLocalDate = LocalDateTime.ofInstant(startDate.toInstant(),zone).toLocalDate();

            // The person's map is created before the skip check, so a person whose rows are all
            // skipped still appears with an empty inner map.
            Map<String, Map<Long, LocalDate>> perOrgMap = perOrgDateLeft.computeIfAbsent(personId, key->new HashMap<>());

            // Rows are skipped only when orgMap has an entry for the person; otherwise every org
            // is kept.
            if(orgMap != null && orgMap.get(personId) != null){
                if(ADMIN_TYPESTD_GRO.equals(orgTypeId)){
                    Set<Long> groSet = orgMap.get(personId).get(FIELD_GROUPSERVICELENGTH);
                    if(groSet.contains(adminorgId)){
                        continue;
                    }
                }else if(ADMIN_TYPESTD_COM.equals(orgTypeId)){
                    Set<Long> comSet = orgMap.get(personId).get(FIELD_COMSERVICELENGTH);
                    if(comSet.contains(adminorgId)){
                        continue;
                    }
                }else if(ADMIN_TYPESTD_DEP.equals(orgTypeId)){
                    Set<Long> depSet = orgMap.get(personId).get(FIELD_DEPSERVICELENGTH);
                    if(depSet.contains(adminorgId)){
                        continue;
                    }
                }
            }

            // Rows of any other org type are ignored, so only the three known types reach the
            // result.
            if(ADMIN_TYPESTD_GRO.equals(orgTypeId)){
                Map<Long,LocalDate> groSerMap = perOrgMap.computeIfAbsent(FIELD_GROUPSERVICELENGTH,groService-> new HashMap<>());
                groSerMap.put(adminorgId,startLocalDate);
                perOrgMap.put(FIELD_GROUPSERVICELENGTH,groSerMap);
            }else if(ADMIN_TYPESTD_COM.equals(orgTypeId)) {
                Map<Long,LocalDate> comSerMap = perOrgMap.computeIfAbsent(FIELD_COMSERVICELENGTH,comService-> new HashMap<>());
                comSerMap.put(adminorgId,startLocalDate);
                perOrgMap.put(FIELD_COMSERVICELENGTH,comSerMap);
            }else if(ADMIN_TYPESTD_DEP.equals(orgTypeId)){
                Map<Long,LocalDate> depSerMap = perOrgMap.computeIfAbsent(FIELD_DEPSERVICELENGTH,depService-> new HashMap<>());
                depSerMap.put(adminorgId,startLocalDate);
                perOrgMap.put(FIELD_DEPSERVICELENGTH,depSerMap);
            }
            perOrgDateLeft.put(personId, perOrgMap);
        }
        perMinDataSet.close();
        allDatasMin.close();
        return perOrgDateLeft;
    }

    /**
     * 将insertMap合并到allMap中, 相同组织以insertMap的日期为准
     */
    private void contactMap(Map<Long, Map<String, Map<Long, LocalDate>>>  allMap,Map<Long, Map<String, Map<Long, LocalDate>>>  insertMap){
        // Merges person by person, then by type and org: inner maps that allMap already holds are
        // filled in place, and a date from insertMap replaces any date for the same org.
        for (Map.Entry<Long, Map<String, Map<Long, LocalDate>>> perEntry : insertMap.entrySet()) {
            Long personId = perEntry.getKey();

            Map<String, Map<Long, LocalDate>> perMap = allMap.computeIfAbsent(personId,key->new HashMap<>());
            for (Map.Entry<String, Map<Long, LocalDate>> orgEntry : perEntry.getValue().entrySet()) {
                String orgName = orgEntry.getKey();
                Map<Long,LocalDate> orgDateMap = perMap.computeIfAbsent(orgName, orgname->new HashMap<>());
                for (Map.Entry<Long, LocalDate> serEntry : orgEntry.getValue().entrySet()) {
                    Long orgId = serEntry.getKey();
                    LocalDate date = serEntry.getValue();

                    orgDateMap.put(orgId,date);
                }
                perMap.put(orgName,orgDateMap);
            }
            allMap.put(personId,perMap);
        }
    }

    /**
     * 异步计算部门与公司、集团关系以及员工生效部门
     */
    private void runCommonTask(){
        // Each task stores its result under its method name and counts down once, in finally,
        // whether or not it succeeds.
        threadPool.execute(()-> {
            try {
                Map<Long, Map<Long, Long>> depComGroRelation = getDepComGroRelation();

                threadCalResult.put("getDepComGroRelation", depComGroRelation);
            }catch (Exception e){
                log.error(e.getMessage());
            }finally {
                countDownLatch.countDown();
            }
        });

        // The effective-department map is used when each output record's posstatus is set.
        threadPool.execute(()-> {
            try {
                Map<Long,Set<Long>> depOrgEffectPosstatus = getDepOrgEffectPosstatus();
                threadCalResult.put("getDepOrgEffectPosstatus",depOrgEffectPosstatus);
            }catch (Exception e){
                log.error(e.getMessage());
            }finally {
                countDownLatch.countDown();
            }
        });
    }

    /**
     * 取右边界: 生效的任职取当天, 否则取结束日期
     */
    private Map<Long, Map<String, Map<Long, LocalDate>>> getRightBord()
    {
        DataSet allDatasMax = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                SELECT_FIELD,new QFilter[0],null);
        // endDate and posstatus are part of the group key, so one org can yield several rows. The
        // latest boundary among those rows is kept for that org.
        GroupbyDataSet perMaxGroupDataSet = allDatasMax.groupBy(new String[]{FIELD_PERSON,FIELD_ADMINORGTYPESTD,FIELD_ADMINORG,FIELD_ENDDATE,FIELD_POSSTATUS})
                .max(FIELD_STARTDATE);
        DataSet perMaxDataSet = perMaxGroupDataSet.finish();
        Map<Long, Map<String, Map<Long, LocalDate>>>
                perOrgDateRight = new HashMap<>(16);
        ZoneId zone = ZoneId.systemDefault();
        while(perMaxDataSet.hasNext()){
            Row rowData = perMaxDataSet.next();
            Long personId = rowData.getLong(FIELD_PERSON);
            Long orgTypeId = rowData.getLong(FIELD_ADMINORGTYPESTD);
            Long adminorgId = rowData.getLong(FIELD_ADMINORG);
            Date endDate = rowData.getDate(FIELD_ENDDATE);
            String posStatus = rowData.getString(FIELD_POSSTATUS);

            // endDate is converted on every row, including effective rows, where today is used
            // instead.
            LocalDate endLocalDate = LocalDateTime.ofInstant(endDate.toInstant(),zone).toLocalDate();

            Map<String,Map<Long,LocalDate>> perOrgMap = perOrgDateRight.computeIfAbsent(personId, key->new HashMap<>());
            if(ADMIN_TYPESTD_GRO.equals(orgTypeId)){
                Map<Long,LocalDate> groSerMap = perOrgMap.computeIfAbsent(FIELD_GROUPSERVICELENGTH,groService-> new HashMap<>());
                // Effective rows use today in the system zone. Merging with laterDate keeps the
                // latest value, so an end date later than today would win over today.
                if(POSSTATUS_EFFECT.equals(posStatus)){
                    groSerMap.merge(adminorgId,LocalDate.now(),PerOrgWorkLifeService::laterDate);
                }else{
                    groSerMap.merge(adminorgId,endLocalDate,PerOrgWorkLifeService::laterDate);
                }
                perOrgMap.put(FIELD_GROUPSERVICELENGTH,groSerMap);
            }else if(ADMIN_TYPESTD_COM.equals(orgTypeId)) {
                Map<Long,LocalDate> comSerMap = perOrgMap.computeIfAbsent(FIELD_COMSERVICELENGTH,groService-> new HashMap<>());
                if(POSSTATUS_EFFECT.equals(posStatus)){
                    comSerMap.merge(adminorgId,LocalDate.now(),PerOrgWorkLifeService::laterDate);
                }else{
                    comSerMap.merge(adminorgId,endLocalDate,PerOrgWorkLifeService::laterDate);
                }
                perOrgMap.put(FIELD_COMSERVICELENGTH,comSerMap);
            }else if(ADMIN_TYPESTD_DEP.equals(orgTypeId)) {
                Map<Long,LocalDate> depSerMap = perOrgMap.computeIfAbsent(FIELD_DEPSERVICELENGTH,groService-> new HashMap<>());
                if(POSSTATUS_EFFECT.equals(posStatus)){
                    depSerMap.merge(adminorgId,LocalDate.now(),PerOrgWorkLifeService::laterDate);
                }else{
                    depSerMap.merge(adminorgId,endLocalDate,PerOrgWorkLifeService::laterDate);
                }
                perOrgMap.put(FIELD_DEPSERVICELENGTH,depSerMap);
            }
            perOrgDateRight.put(personId,perOrgMap);
        }
        perMaxDataSet.close();
        allDatasMax.close();

        return perOrgDateRight;
    }

    /**
     * Merge function that keeps the later of two dates; on equal dates the existing one is kept.
     */
    private static LocalDate laterDate(LocalDate current, LocalDate next){
        return next.isAfter(current) ? next : current;
    }

    /**
     * 按左右边界的天数差除以365计算年资, 保留两位小数
     */
    private Map<Long,Map<String,Map<Long,BigDecimal>>> getPerDepComGroSerByBord(Map<Long, Map<String, Map<Long, LocalDate>>> perOrgDateLeft,
                                                                                Map<Long, Map<String, Map<Long, LocalDate>>> perOrgDateRight)
    {
        // Each left boundary needs a right boundary for the same person, type and org; the lookup
        // chain is dereferenced without null checks.
        Map<Long,Map<String,Map<Long,BigDecimal>>> perDepComGroSer = new HashMap<>();
        for (Map.Entry<Long, Map<String, Map<Long, LocalDate>>> perEntry : perOrgDateLeft.entrySet()) {
            Long personId = perEntry.getKey();
            for (Map.Entry<String, Map<Long, LocalDate>> orgEntry : perEntry.getValue().entrySet()) {
                String serviceName = orgEntry.getKey();
                for (Map.Entry<Long, LocalDate> dateEntry : orgEntry.getValue().entrySet()) {
                    Long orgId = dateEntry.getKey();
                    LocalDate leftDate = dateEntry.getValue();
                    LocalDate rightDate = perOrgDateRight.get(personId).get(serviceName).get(orgId);

                    // The left boundary is inclusive and the right one exclusive, and a right date
                    // before the left date gives a negative count.
                    long dayDiff = ChronoUnit.DAYS.between(leftDate,rightDate);
                    BigDecimal sumDays = new BigDecimal(dayDiff);
                    // Divides by a fixed 365, rounding half up to two places. For example, 730
                    // days give 2.00, 500 days give 1.37 (1.3698…) and 366 days give 1.00.
                    BigDecimal serviceLength = sumDays.divide(new BigDecimal("365"),2, BigDecimal.ROUND_HALF_UP);

                    Map<String,Map<Long,BigDecimal>>
                            orgMap = perDepComGroSer.computeIfAbsent(personId, key->new HashMap<>());
                    Map<Long, BigDecimal> orgSerMap = orgMap.computeIfAbsent(serviceName, key->new HashMap<>());
                    orgSerMap.put(orgId,serviceLength);

                    orgMap.put(serviceName,orgSerMap);
                    perDepComGroSer.put(personId,orgMap);
                }
            }
        }
        return perDepComGroSer;
    }

    /**
     * 按部门任职记录生成并保存员工组织年资
     */
    private void saveDataToDbByRule(
            Map<Long,Map<String,Map<Long,BigDecimal>>> perDepComGroSer,
            Map<Long,Map<Long,Long>> depComGroRelation,
            Map<Long,Set<Long>> depOrgEffectPosstatus){

        // Only department rows of the source table are read, one output record per row, so two
        // rows for the same person and department produce two records with the same values.
        QFilter typeFilter = new QFilter(FIELD_ADMINORGTYPESTD,"=",ADMIN_TYPESTD_DEP);
        DataSet depOrgDataSet = QueryServiceHelper.queryDataSet(PAGE_PERWORKINGLIFE,PAGE_PERWORKINGLIFE,
                SELECT_FIELD,new QFilter[]{typeFilter},null);

        DynamicObjectCollection collection = new DynamicObjectCollection();
        DynamicObject workLifeEmptyDy = orgWorkLifeHelper.generateEmptyDynamicObject();

        while(depOrgDataSet.hasNext()){
            Row rowData = depOrgDataSet.next();
            Long personId = rowData.getLong(FIELD_PERSON);
            Long adminorgId = rowData.getLong(FIELD_ADMINORG);

            DynamicObject orgWorkLifeDy = (DynamicObject) OrmUtils.clone(workLifeEmptyDy,false,false);
            // posstatus is set the same way as in calculateByRuleTotal, from the
            // effective-department map.
            Set<Long> effectDepOrgSet = depOrgEffectPosstatus.get(personId);
            if(effectDepOrgSet != null && effectDepOrgSet.contains(adminorgId)){
                orgWorkLifeDy.set(FIELD_POSSTATUS,POSSTATUS_EFFECT);
            }else{
                orgWorkLifeDy.set(FIELD_POSSTATUS,POSSTATUS_STOP);
            }

            // The department's company and group, and the person's seniority maps, are
            // dereferenced without null checks, so every department read here needs a mapping and
            // every person a result.
            Map<Long,Long> comGroRelation = depComGroRelation.get(adminorgId);
            Long comAdminOrgId = comGroRelation.get(ADMIN_TYPESTD_COM);
            Long groAdminOrgId = comGroRelation.get(ADMIN_TYPESTD_GRO);

            Map<String,Map<Long,BigDecimal>> serviceSum = perDepComGroSer.get(personId);
            Map<Long, BigDecimal> comService = serviceSum.get(FIELD_COMSERVICELENGTH);
            BigDecimal comServiceLength = comService.get(comAdminOrgId);

            Map<Long, BigDecimal> groService = serviceSum.get(FIELD_GROUPSERVICELENGTH);
            BigDecimal groServiceLength = groService.get(groAdminOrgId);

            // Department seniority comes straight from the boundary calculation for this
            // department, while company and group values come from the department's mapped company
            // and group.
            Map<Long, BigDecimal> depService = serviceSum.get(FIELD_DEPSERVICELENGTH);
            BigDecimal depServiceLength = depService.get(adminorgId);

            orgWorkLifeDy.set(FIELD_DEPSERVICELENGTH, depServiceLength);
            orgWorkLifeDy.set(FIELD_COMSERVICELENGTH, comServiceLength);
            orgWorkLifeDy.set(FIELD_GROUPSERVICELENGTH, groServiceLength);
            orgWorkLifeDy.set(FIELD_ADMINORG,adminorgId);
            orgWorkLifeDy.set(FIELD_PERSON,personId);
            orgWorkLifeDy.set(FIELD_CREATOR,1);
            orgWorkLifeDy.set(FIELD_CREATETIME,new Date());

            collection.add(orgWorkLifeDy);
        }
        depOrgDataSet.close();

        // The "1"="1" filter matches every record, so the old records are replaced only now.
        orgWorkLifeHelper.deleteByFilter(new QFilter[]{new QFilter("1","=",1)});
        orgWorkLifeHelper.save(collection);
    }

}
