/*
 * Keeps the affiliated administrative-organization history of departing employees current, working
 * through the shared hers_aftadminorghis helper. getQuitFileById turns quit-file ids into maps
 * that hold the employee, effective date, current organization, person and employee number.
 * getCheckChgInfo sorts such maps into groups by target organization and by dates.
 * saveAndEffectWithQuitFile or saveWithQuitFile then takes the beforedate and behinddate groups
 * and, for each employee, discards the current effective record and writes a replacement.
 * generateAndEffectChgOrg instead creates a record under a fresh business-object id. Every written
 * record first gets its own event row from generateOperateEvent, and that row's id goes into the
 * record's ce field.
 */
package kd.hr.hers.business.quit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.personnelchange.service.attach.perchg.ChgOrgService;

/**
 * 离职相关的行政组织变更：生成行政组织变更历史记录，替换原有的行政组织变更历史记录
 */
public class ChgOrgHelper {

    /**
     * getInstance hands out this one object, so callers share a single aftAdminHelper.
     */
    private static final ChgOrgHelper chgOrgHelper=new ChgOrgHelper();

    private static Log logger = LogFactory.getLog(ChgOrgHelper.class);

    /**
     * Every method here queries or builds history records through this one helper bound to the
     * history entity.
     */
    private HRBaseServiceHelper aftAdminHelper=new HRBaseServiceHelper("hers_aftadminorghis");

    public static ChgOrgHelper getInstance(){
        return chgOrgHelper;
    }

    /**
     * 根据离职数据生成一条行政组织变更历史并生效
     * @param quitData  离职单数据（员工，行政组织，生效日期，人员）
     */
    public void generateAndEffectChgOrg(Map<String,Object> quitData) {
        // Builds a history record that starts a new business object: the map's aemployee and
        // badminorg values become employee and affiliateadminorg, and effectdate becomes the bsed
        // start date.
        DynamicObject chgDy = aftAdminHelper.generateEmptyDynamicObject();
        chgDy.set("employee", quitData.get("aemployee"));
        chgDy.set("affiliateadminorg", quitData.get("badminorg"));
        chgDy.set("bsed", quitData.get("effectdate"));
        chgDy.set("person", quitData.get("person"));

        // A freshly generated id is used as bo, so this record is not tied to any existing history
        // chain. The event below must reference the same id, which is why the id is generated
        // first.
        long fid = ORM.create().genLongId("hers_aftadminorghis");
        chgDy.set("bo",fid);

        // Event type "2" is used only on this new-record path; the replacement path in
        // saveWithQitFileCommon uses "3".
        long eventId= generateOperateEvent(fid,"2");
        chgDy.set("ce",eventId);

        ChgOrgService.getInstance().saveAndEffectBoDataHis(chgDy);
    }

    /**
     * 根据离职档案信息做行政组织变更（保存并生效）
     * @param fileData  按日期分组的离职档案数据
     * @param chgData  变更数据（行政组织，变更日期）
     */
    public void saveAndEffectWithQuitFile(Map<String,List<Map<String,Object>>> fileData,Map<String,Object> chgData) {
        // isEffect true makes each replacement record take effect immediately, while
        // saveWithQuitFile passes false so the record is only added.
        boolean isEffect=true;
        saveWithQitFileCommon(fileData,chgData,isEffect);
    }

    public void saveWithQuitFile(Map<String,List<Map<String,Object>>> fileData,Map<String,Object> chgData) {
        boolean isEffect=false;
        saveWithQitFileCommon(fileData,chgData,isEffect);
    }

    /**
     * 对beforedate和behinddate中的员工废弃当前行政组织变更历史，并新增或生效新的变更历史
     * @param fileData
     * @param chgData
     * @param isEffect 是否立即生效
     */
    private void saveWithQitFileCommon(Map<String,List<Map<String,Object>>> fileData,Map<String,Object> chgData,boolean isEffect) {
        // Only the beforedate and behinddate groups are processed, with beforedate entries first.
        // Other keys such as smalleffect, sameorg or difforg are ignored, and either key may be
        // absent.
        List<Map<String,Object>> behindDateEmp=fileData.get("behinddate");
        List<Map<String,Object>> beforeDateEmp=fileData.get("beforedate");
        List<Map<String,Object>> allEmpData=new ArrayList<>();
        if (beforeDateEmp!=null){
            allEmpData.addAll(beforeDateEmp);
        }
        if (behindDateEmp!=null){
            allEmpData.addAll(behindDateEmp);
        }
        if (allEmpData.size()==0){
            return;
        }
        // The target organization and change date are shared by all employees; affiliateadminorg
        // is cast to Long and unboxed.
        long chgOrg=(Long)chgData.get("affiliateadminorg");
        Date chgDate=(Date)chgData.get("operatedate");

        //查出当前所有生效的行政组织信息
        List<Long> employeeIdList=allEmpData.stream().map(data->Long.valueOf(String.valueOf(data.get("employee")))).collect(Collectors.toList());
        QFilter empFilter=new QFilter("employee","in",employeeIdList);
        QFilter effectFilter=new QFilter("datastatus","=","1");
        // Only records with datastatus 1 are read. Collectors.toMap throws IllegalStateException
        // when one employee has two such records, so each employee is expected to have at most one
        // effective record.
        DynamicObjectCollection hisBoCollection=aftAdminHelper.queryOriginalCollection("bo,employee.id",new QFilter[]{empFilter,effectFilter});
        Map<Long,Long> empBoMap=hisBoCollection.stream().collect(Collectors.toMap(dy->dy.getLong("employee.id"),dy->dy.getLong("bo")));

        //废弃当前变更记录并生成一条行政组织变更记录
        allEmpData.forEach(data->{
            DynamicObject chgDy = aftAdminHelper.generateEmptyDynamicObject();
            chgDy.set("employee", data.get("employee"));

            // The replacement reuses the employee's current bo, which keeps the new record in the
            // same business-object chain. The beforedate and behinddate groups built by
            // getCheckChgInfo hold only employees that have an effective record, so the lookup
            // finds a bo for them.
            Long fid=empBoMap.get(Long.valueOf(String.valueOf(data.get("employee"))));
            chgDy.set("bo",fid);

            long eventId= generateOperateEvent(fid,"3");
            chgDy.set("ce",eventId);

            chgDy.set("affiliateadminorg", chgOrg);
            chgDy.set("bsed", chgDate);
            chgDy.set("person", data.get("person"));

            // For each employee, the discard call runs before the save-and-effect or add call on
            // the same record object.
            ChgOrgService.getInstance().discardDataHis(chgDy);
            if (isEffect){
                //保存并生效当前变更
                ChgOrgService.getInstance().saveAndEffectDataHis(chgDy);
            }else {
                //新增当前变更
                ChgOrgService.getInstance().addNewDataHis(chgDy);
            }
        });

    }

    /**
     * 根据离职档案ID获取必要信息（员工，生效日期，行政组织，人员，员工编号）
     * @param quitFileIdList
     * @return
     */
    public List<Map<String,Object>> getQuitFileById(List<Long> quitFileIdList){
        // Three queries feed the result: quit files by id, then employee numbers, then each
        // employee's current effective organization. The last two are keyed by employee id.
        HRBaseServiceHelper quitFilleHelper=new HRBaseServiceHelper("hers_quitfile");
        QFilter empQFilter=new QFilter("id","in",quitFileIdList);
        DynamicObjectCollection quitFileCollection=quitFilleHelper.queryOriginalCollection("employee.id,effectdate,person.id",new QFilter[]{empQFilter});

        List<Long> empIdList=quitFileCollection.stream().map(dy1->dy1.getLong("employee.id")).collect(Collectors.toList());

        HRBaseServiceHelper employeeHelper=new HRBaseServiceHelper("hers_employee");
        DynamicObjectCollection empCollection=employeeHelper.queryOriginalCollection("empnumber,id",new QFilter[]{new QFilter("id","in",empIdList)});
        // Collectors.toMap fails on a duplicate key, so each employee id must occur only once
        // among the employee rows and once among the effective history rows.
        Map<Long,String> empInfo=empCollection.stream().collect(Collectors.toMap(dy1->dy1.getLong("id"),dy1->dy1.getString("empnumber")));

        QFilter effectFiter=new QFilter("datastatus","=","1");
        QFilter employeeFilter=new QFilter("employee","in",empIdList);
        DynamicObjectCollection aftAdminCollection=aftAdminHelper.queryOriginalCollection("affiliateadminorg.id,employee.id",new QFilter[]{effectFiter,employeeFilter});
        Map<Long,Long> empAftAdminMap=aftAdminCollection.stream().collect(Collectors.toMap(dy1->dy1.getLong("employee.id"),dy1->dy1.getLong("affiliateadminorg.id")));

        List<Map<String,Object>> resultList=new ArrayList<>();
        // Builds one map per quit-file row, in query order. adminorg and empnumber stay null when
        // the employee has no effective history or employee row. These keys are the ones
        // getCheckChgInfo reads.
        for (DynamicObject dy:quitFileCollection){
            Map<String,Object> infoMap=new HashMap<>();
            long employeeId=dy.getLong("employee.id");
            infoMap.put("employee",employeeId);
            infoMap.put("effectdate",dy.getDate("effectdate"));
            infoMap.put("adminorg",empAftAdminMap.get(employeeId));
            infoMap.put("person",dy.getLong("person.id"));
            infoMap.put("empnumber",empInfo.get(employeeId));

            resultList.add(infoMap);
        }
        return resultList;
    }

    /**
     * 校验并按行政组织和日期对离职数据分组
     * @param quitPersonList（员工，原行政组织，离职日期，人员）
     * @param chgOrgId
     * @param chgStartDate
     * smalleffect对应离职生效日期大于组织变更开始日期
     * beforedate对应组织变更开始日期小于等于当前行政组织历史生效日期
     * behinddate对应组织变更开始日期大于当前行政组织历史生效日期
     * sameorg对应原行政组织与变更目标组织一致
     * difforg对应原行政组织与变更目标组织不一致
     * @return
     */
    public Map<String,List<Map<String,Object>>> getCheckChgInfo(List<Map<String,Object>> quitPersonList,long chgOrgId,Date chgStartDate){
        Map<String,List<Map<String,Object>>> resultInfo=new HashMap<>();


        //筛选出员工有效的行政组织历史
        QFilter effectFilter=new QFilter("datastatus","=","1");
        // Entries are first limited to employees that have an effective history record; that
        // record's bsed is what the date groups compare against.
        List<Long> allEmployList=quitPersonList.stream().map(dy->Long.valueOf(String.valueOf(dy.get("employee")))).collect(Collectors.toList());
        QFilter employFilter=new QFilter("employee","in",allEmployList);
        DynamicObjectCollection allEmpHisCollection=aftAdminHelper.queryOriginalCollection("employee.id,bsed",new QFilter[]{employFilter,effectFilter});
        Map<Long,Date> empStartDateMap=allEmpHisCollection.stream().collect(Collectors.toMap(dy->dy.getLong("employee.id"),dy->dy.getDate("bsed")));
        // The kept maps are the caller's own objects, so the bsed values put below are written
        // into the input maps.
        List<Map<String,Object>> quitFileList=quitPersonList.stream().filter(dy->empStartDateMap.containsKey(Long.parseLong(String.valueOf(dy.get("employee"))))).collect(Collectors.toList());


        // Every kept entry needs an adminorg value that parses as a long, because the value goes
        // through String.valueOf and Long.parseLong.
        List<Map<String,Object>> sameOrgList=quitFileList.stream().filter(dy->Long.parseLong(String.valueOf(dy.get("adminorg")))==chgOrgId).collect(Collectors.toList());
        List<Map<String,Object>> diffOrgList=quitFileList.stream().filter(dy->Long.parseLong(String.valueOf(dy.get("adminorg")))!=chgOrgId).collect(Collectors.toList());
        if (diffOrgList.size()!=0){
            // Worked example with the change starting on day 10: an employee leaving on day 12
            // goes to smalleffect. One leaving on day 8 whose current record started on day 5 goes
            // to behinddate. One leaving on day 10 whose record started on day 10 goes to
            // beforedate. The comparisons use full Date values, time included.
            List<Map<String,Object>> smallEffectList=diffOrgList.stream().filter(dy->((Date)dy.get("effectdate")).compareTo(chgStartDate)>0).collect(Collectors.toList());
            List<Map<String,Object>> legalDateList=diffOrgList.stream().filter(dy->((Date)dy.get("effectdate")).compareTo(chgStartDate)<=0).collect(Collectors.toList());
            List<Long> legalEmpIdList=legalDateList.stream().map(dy->Long.valueOf(String.valueOf(dy.get("employee")))).collect(Collectors.toList());
            List<DynamicObject> chgHisCollection=allEmpHisCollection.stream().filter(dy->legalEmpIdList.contains(dy.getLong("employee.id"))).collect(Collectors.toList());
            List<DynamicObject>behindStartDateList=chgHisCollection.stream().filter(dy->dy.getDate("bsed").compareTo(chgStartDate)<0).collect(Collectors.toList());
            List<Map<String,Object>> behindList=legalDateList.stream().filter(dy->behindStartDateList.stream().anyMatch(be-> Long.parseLong(String.valueOf(dy.get("employee")))==be.getLong("employee.id"))).collect(Collectors.toList());
            List<DynamicObject>beforeStartDateList=chgHisCollection.stream().filter(dy->dy.getDate("bsed").compareTo(chgStartDate)>=0).collect(Collectors.toList());
            List<Map<String,Object>> beforeList=legalDateList.stream().filter(dy->beforeStartDateList.stream().anyMatch(be-> Long.parseLong(String.valueOf(dy.get("employee")))==be.getLong("employee.id"))).collect(Collectors.toList());

            // smalleffect, behinddate and beforedate are put only when difforg entries exist, and
            // then they are put even when empty. sameorg and difforg appear only when non-empty,
            // so callers must handle absent keys.
            smallEffectList.forEach(dy->dy.put("bsed",empStartDateMap.get(Long.valueOf(String.valueOf(dy.get("employee"))))));
            resultInfo.put("smalleffect",smallEffectList);
            behindList.forEach(dy->dy.put("bsed",empStartDateMap.get(Long.valueOf(String.valueOf(dy.get("employee"))))));
            resultInfo.put("behinddate",behindList);
            beforeList.forEach(dy->dy.put("bsed",empStartDateMap.get(Long.valueOf(String.valueOf(dy.get("employee"))))));
            resultInfo.put("beforedate",beforeList);
        }
        if (sameOrgList.size()!=0){
            // The same map objects appear in several lists, so these puts write the same bsed
            // value again.
            sameOrgList.forEach(dy->dy.put("bsed",empStartDateMap.get(Long.valueOf(String.valueOf(dy.get("employee"))))));
            resultInfo.put("sameorg",sameOrgList);
        }
        if (diffOrgList.size()!=0){
            diffOrgList.forEach(dy->dy.put("bsed",empStartDateMap.get(Long.valueOf(String.valueOf(dy.get("employee"))))));
            resultInfo.put("difforg",diffOrgList);
        }

        return resultInfo;
    }

    /**
     * 生成行政组织变更事件
     * @param bo
     * @param opType
     * @return
     */
    private long generateOperateEvent(long bo,String opType){
        // Saves one event row for the given history bo with fixed source app, entity, class and
        // status fields; only the operation type varies. It returns the id read back from the
        // saved object, which the caller stores as the record's ce.
        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper("hers_aftadminorgevent");
        DynamicObject eventDy = serviceHelper.generateEmptyDynamicObject();
        eventDy.set("sourceapp","hers");
        eventDy.set("sourceentity","hers_aftadminorghis");
        eventDy.set("sourcebo",bo);
        eventDy.set("eventcls","1");
        eventDy.set("operatetype",opType);
        eventDy.set("status","1");
        return ((DynamicObject)serviceHelper.saveOne(eventDy)).getLong("id");
    }

}
