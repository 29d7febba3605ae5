/*
 * Writes employee relation management files as a history row plus a current row, and keeps
 * labor-contract relation rows in step with them. addAndEffectERManFile is the shared end point:
 * it stamps creator, modifier and history fields, saves the history row, saves a current row whose
 * id is the history row's bo and whose vid is the history row's id, then creates or voids contract
 * relations according to the file type. transferOp, quitOrRetireOp and defaultOp prepare the file
 * data and hand it to that method; transferOp first ends the employee's active files through
 * terminalERManFile so the new file takes over their dependency values. The two terminal methods
 * close rows in both tables by setting status to -1 and end dates.
 */
package kd.hr.hers.business.file.service.ermanfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hers.business.file.helper.ERFileHelper;

public class ERManFileService {

    private static final Log logger = LogFactory.getLog(ERManFileService.class);

    /**
     * Single shared instance returned by getInstance; the service keeps no per-call state in
     * fields.
     */
    private static final ERManFileService erfileSvc = new ERManFileService();

    public static ERManFileService getInstance(){
        return erfileSvc;
    }

    /**
     * File type ids whose new files create a contract relation; the static block fills it with
     * 1010, boxed with Long.valueOf because lookups use Long keys.
     */
    private static Set<Long> genarateContract = new LinkedHashSet<Long>();

    /**
     * File type ids whose new files void the active contract relations; the static block fills it
     * with 1040.
     */
    private static Set<Long> invalidContract = new LinkedHashSet<Long>();

    static {
        genarateContract.add(Long.valueOf(1010));

        invalidContract.add(Long.valueOf(1040));
    }

    /**
     * dy is changed in place: its audit and history fields are overwritten before it is saved as
     * the history row.
     */
    public void addAndEffectERManFile(DynamicObject dy,long eventId){
        //设置创建人，创建时间
        setCreateField(dy);
        //设置最后一次修改人，最后一次修改时间
        setModifyField(dy);
        //设置历史相关字段
        setHistoryField(dy,eventId);

        HRBaseServiceHelper  hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfilehis");
        DynamicObject[] hisDys = new DynamicObject[1];
        hisDys[0] = dy;

        hrBaseServiceHelper.save(hisDys);

        // The current row takes its id from the history row's bo and its vid from the history
        // row's own id, which links it to the version just saved.
        DynamicObject currentObj = HRHistoryHelper.genCurrentDynamicObject(dy);
        //设置current ID
        currentObj.set("id",dy.get("bo"));
        //设置current VID
        currentObj.set("vid",dy.get("id"));

        DynamicObject[] dys = new DynamicObject[1];
        dys[0] = currentObj;
        hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfile");
        hrBaseServiceHelper.save(dys);

        Object erFileType = dy.get("filetype");

        if(erFileType == null){
            return;
        }

        // When filetype is neither a reference object nor a Long, the id stays 0, which is in
        // neither set, so no contract relation work is done.
        Long erFileTypeId = 0L;

        if(erFileType instanceof DynamicObject){
            erFileTypeId = ((DynamicObject)erFileType).getLong("id");
        }else if(erFileType instanceof Long){
            erFileTypeId = (Long)erFileType;
        }

        // For a generating type, active relations on the person's latest contract are voided
        // first, then a new relation is written from the current row, so its erfile is the current
        // id; when no contract is found the id is 0 and the new relation gets status 0.
        if(genarateContract.contains(erFileTypeId)){
            Long contractId = getContractInfoId(dy);
            if(contractId != null && contractId != 0){
                //这里需要处理，如果存在已生效的关联关系，需要先作废关联关系
                invalidContractRel(dy,contractId);
            }
            generateContractRel(dys[0],contractId);
        }

        // A voiding type ends the active relations of the person's latest contract without writing
        // a new one.
        if(invalidContract.contains(erFileTypeId)){
            Long contractId = getContractInfoId(dy);
            invalidContractRel(dy,contractId);
        }
    }

    /**
     * Sorts the person's hlcs_laborcontractsource rows by status descending, then createtime
     * descending, and takes the first; returns 0, not null, when the person has none.
     */
    private Long getContractInfoId(DynamicObject dy){

        Long contractId = 0L;

        Long personId = dy.getLong("person");

        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_laborcontractsource");

        QFilter filter = new QFilter("person", "=", personId);

        QFilter[] filters ={filter};

        DynamicObject[] contractDys = help.query(filters, "status desc,createtime desc");

        if(contractDys != null && contractDys.length > 0){
            contractId = contractDys[0].getLong("id");
        }

        return contractId;
    }

    /**
     * Status is "1" when a contract id is present and "0" when it is null or 0; source is always
     * "1", and the audit fields are copied from the passed row.
     */
    private void generateContractRel(DynamicObject dy,Long contractId){
        Long erFileId = dy.getLong("id");

        Long employeeId = dy.getLong("employee");

        Long empRelId = dy.getLong("empposrel");

        String status ="0";

        if(contractId != null && contractId != 0){
            status = "1";
        }

        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_ercontractrel");

        DynamicObject erRelDy = help.generateEmptyDynamicObject();

        erRelDy.set("creator",dy.get("creator"));
        erRelDy.set("createtime",dy.get("createtime"));
        erRelDy.set("modifier",dy.get("modifier"));
        erRelDy.set("modifytime",dy.get("modifytime"));
        erRelDy.set("employee",employeeId);
        erRelDy.set("contract",contractId);
        erRelDy.set("erfile",erFileId);
        erRelDy.set("empposrel",empRelId);
        erRelDy.set("startdate",dy.get("startdate"));
        erRelDy.set("enddate",dy.get("enddate"));
        erRelDy.set("status",status);
        erRelDy.set("source","1");

        help.save(new DynamicObject[]{erRelDy});
    }

    /**
     * Acts only when the file type passes isPrimaryCheck or is a voiding type; it then moves every
     * relation of the contract with status "1" to "2". A 1040 file therefore always goes through,
     * even when isPrimaryCheck finds no match.
     */
    private void invalidContractRel(DynamicObject dy,Long contractId){
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_ercontractrel");

        Long erFileTypeId = dy.getLong("filetype");

        boolean isValid = isPrimaryCheck(erFileTypeId);

        if(isValid || invalidContract.contains(erFileTypeId)){
            QFilter qFilter = new QFilter("contract","=",contractId);
            qFilter.and(new QFilter("status","=","1"));

            QFilter[] qFilters = {qFilter};
            DynamicObject[] erContractRels = help.query("status",qFilters);

            if(erContractRels != null && erContractRels.length > 0){
                for(DynamicObject dyInfo:erContractRels){
                    dyInfo.set("status","2");
                }

                help.update(erContractRels);
            }
        }
    }

    /**
     * Returns true for a null or 0 type id without querying; otherwise true only if an
     * hers_erfiletype row with that id is primary and has an assignment with laborreltypecls 1010
     * and labrelstatusprd 1020.
     */
    private boolean isPrimaryCheck(Long erFileTypeId){
        boolean isValid = true;

        if(erFileTypeId != null && erFileTypeId != 0L){
            HRBaseServiceHelper help = new HRBaseServiceHelper("hers_erfiletype");
            QFilter filter = new QFilter("id","=",erFileTypeId);
            filter.and(new QFilter("isprimary","=","1"));
            filter.and(new QFilter("erfiletypeassign.laborreltypecls","=",Long.valueOf(1010)));
            filter.and(new QFilter("erfiletypeassign.labrelstatusprd","=",Long.valueOf(1020)));
            QFilter[] filters = {filter};
            isValid = help.isExists(filters);
            return isValid;
        }else{
            return isValid;
        }
    }

    /**
     * @param laborreltype 允许为空
     * @param endDate 结束日期，需要减一天
     */
    public Map<String,Long> terminalERManFile(String isPrimary,Long employeeId,Long laborreltype,Long eventId,Date endDate){

        //存储依赖关系
        Map<String,Long> returnData = new HashMap<String,Long>();

        // fileTypeId stays null when no labor relation type is given, so the filter then covers
        // all the employee's active files of any type; when a type is given but matches none,
        // matchERFileType throws before any row is touched.
        Long fileTypeId = null;

        if(laborreltype != null && laborreltype != 0L){
            fileTypeId = matchERFileType(isPrimary,laborreltype,null);
        }

        HRBaseServiceHelper  hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfilehis");

        QFilter filter = new QFilter("employee","=",employeeId);

        if(fileTypeId != null && fileTypeId != 0L){
            filter.and(new QFilter("filetype","=",fileTypeId));
        }

        filter.and(new QFilter("status","=","1"));

        QFilter[] filters = {filter};

        DynamicObject[] hisDys = hrBaseServiceHelper.query("dependency.id,dependencytype.id,status,enddate,sysenddate,datastatus,lee,leedt", filters);

        // sysenddate is set to the day after endDate, while enddate keeps endDate itself.
        Date nextDate = HRDateTimeUtils.getNextDay(endDate);

        Date now = new Date();

        if(hisDys != null && hisDys.length > 0){
            for(DynamicObject dy:hisDys){
                dy.set("status","-1");
                dy.set("enddate",endDate);
                dy.set("sysenddate",nextDate);
                dy.set("datastatus","-1");
                dy.set("lee",eventId);
                dy.set("leedt",now);

                // Each row overwrites the map entries, so when several rows match, the dependency
                // values of the last row in query order are returned.
                returnData.put("dependency",dy.getLong("dependency.id"));
                returnData.put("dependencytype",dy.getLong("dependencytype.id"));
            }

            hrBaseServiceHelper.update(hisDys);
        }

        // The current table is filtered by the same employee, file type and status "1" conditions,
        // so its rows are closed even when no history row matched; the same map is returned either
        // way.
        hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfile");

        DynamicObject[] dys = hrBaseServiceHelper.query("status,enddate,sysenddate",filters);

        if(dys != null && dys.length >= 1){
            for(DynamicObject dy : dys){
                dy.set("status", "-1");
                dy.set("enddate", endDate);
                dy.set("sysenddate", nextDate);
            }

            hrBaseServiceHelper.update(dys);
            return returnData;
        }else{
            return returnData;
        }
    }

    /**
     * 根据事件ID终止档案
     * @param preEventId
     * @param newEventId
     * @param endDate
     */
    public void terminalERManFileByEventId(Long preEventId,Long newEventId,Date endDate){

        // Without a previous event no history row can be matched, so the call only logs and
        // returns.
        if(preEventId == null || preEventId == 0L){
            logger.error("终止档案失败");
            return;
        }

        HRBaseServiceHelper  hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfilehis");

        // History rows created by the previous event (ce) are closed, their lee is set to the new
        // event, and each row's bo is collected to find the matching current rows by id.
        QFilter filter = new QFilter("ce","=",preEventId);

        QFilter[] filters = {filter};

        DynamicObject[] hisDys = hrBaseServiceHelper.query("bo,status,enddate,sysenddate,datastatus,lee,leedt", filters);

        Date nextDate = HRDateTimeUtils.getNextDay(endDate);

        Date now = new Date();

        List<Long> currentIds = new ArrayList<Long>();

        if(hisDys != null && hisDys.length > 0){
            for(DynamicObject dy:hisDys){
                dy.set("status","-1");
                dy.set("enddate",endDate);
                dy.set("sysenddate",nextDate);
                dy.set("datastatus","-1");
                dy.set("lee",newEventId);
                dy.set("leedt",now);

                currentIds.add(dy.getLong("bo"));
            }

            hrBaseServiceHelper.update(hisDys);
        }

        hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfile");
        filter = new QFilter("id","in",currentIds);
        filters = new QFilter[]{filter};

        // When no current row matches, including when no history row was found, only an error is
        // logged and no exception is raised.
        DynamicObject[] dys = hrBaseServiceHelper.query("status,enddate,sysenddate",filters);

        if(dys != null && dys.length >= 1){
            for(DynamicObject dy : dys){
                dy.set("status", "-1");
                dy.set("enddate", endDate);
                dy.set("sysenddate", nextDate);
            }

            hrBaseServiceHelper.update(dys);
        }else{
            logger.error("终止档案当前表失败");
        }
    }

    /**
     * Filters file types by isprimary and, when non-null and non-zero, by laborreltype and
     * postype, then takes the one with the lowest priority value; throws KDBizException when none
     * match.
     */
    public long matchERFileType(String isPrimary,Long laborreltype,Long postype){
        long fileTypeId = 0L;

        HRBaseServiceHelper help = new HRBaseServiceHelper("hers_erfiletype");

        QFilter filter = new QFilter("isprimary","=",isPrimary);

        if(laborreltype != null && laborreltype != 0L){
            filter.and(new QFilter("laborreltype","=",laborreltype));
        }

        if(postype != null && postype != 0L){
            filter.and(new QFilter("postype","=",postype));
        }

        QFilter[] filters = {filter};
        DynamicObject[] dys =  help.query(filters,"priority asc");

        if(dys == null || dys.length < 1){
            throw new KDBizException(ResManager.loadKDString("没有匹配到员工关系管理档案类型", "ERManFileService_0", "hr-hers-business", new Object[0]));
        }

        fileTypeId = dys[0].getLong("id");

        return fileTypeId;
    }

    /**
     * 设置创建人，创建时间
     */
    private void setCreateField(DynamicObject dy){

        // The user comes from RequestContext at call time; setCreateField and setModifyField each
        // call new Date(), so createtime and modifytime can differ slightly.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();

        Long creatorId = userId;
        Date createTime = sysCurrentTime;

        dy.set("creator", creatorId);
        dy.set("createtime", createTime);
    }


    /**
     * 设置最后一次修改人，最后一次修改时间
     */
    private void setModifyField(DynamicObject dy){

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();

        Long modifierId = userId;
        Date modifyTime = sysCurrentTime;

        dy.set("modifier",modifierId);
        dy.set("modifytime",modifyTime);
    }


    /**
     * 设置历史相关字段
     */
    private void setHistoryField(DynamicObject dy,long eventId){

        // The same timestamp goes into bsed, cedt and eedt, and ce and ee both take eventId,
        // marking the row as created and last changed by this event.
        Date now = new Date();

        dy.set("bsed", now);
        //数据状态
        dy.set("datastatus", "1");
        //创建事件
        dy.set("ce", eventId);
        //创建事件日期
        dy.set("cedt", now);
        //最后事件日期
        dy.set("eedt", now);
        //最后事件
        dy.set("ee", eventId);
        //最后事件
        dy.set("ee", eventId);
        //最后版本标识
        dy.set("islastversion", "1");
        //是否新生成数据
        dy.set("isnewbo", "1");
    }

    /**
     * paraMap must hold employee, ce and laborreltype as Long and effectdate as Date, or the casts
     * throw; old files end on the day before effectdate.
     */
    public void transferOp(Map<String,Object> paraMap){
        Long employeeId = (Long)paraMap.get("employee");
        Long eventId = (Long)paraMap.get("ce");

        Date effectDate = (Date)paraMap.get("effectdate");

        Date terminalDate = HRDateTimeUtils.getBeforeDay(effectDate);

        Long laborreltype = (Long)paraMap.get("laborreltype");

        // isPrimary "1" limits the file type match to primary types.
        Map<String,Long> returnData =  terminalERManFile("1",employeeId,laborreltype,eventId,terminalDate);

        DynamicObject erFileDy = ERFileHelper.getActionERFileInfo(paraMap);

        // These values come from the terminated files and are null when none were closed.
        erFileDy.set("dependency",returnData.get("dependency"));
        erFileDy.set("dependencytype",returnData.get("dependencytype"));

        Long ceId = (Long)paraMap.get("ce");

        // The employee's first active primary position relation from hers_empposorgrel is used;
        // empposrel is set to 0 when there is none.
        HRBaseServiceHelper help = new HRBaseServiceHelper("hers_empposorgrel");

        QFilter filter = new QFilter("employee","=",employeeId);
        filter.and(new QFilter("businessstatus","=","1"));
        filter.and(new QFilter("isprimary","=","1"));

        QFilter[] filters = {filter};

        DynamicObject[] empPosRelDys = help.query(filters);

        Long empPosRelId = 0L;
        if(empPosRelDys != null && empPosRelDys.length > 0){
            empPosRelId = empPosRelDys[0].getLong("id");
        }

        erFileDy.set("empposrel",empPosRelId);

        addAndEffectERManFile(erFileDy,ceId);
    }

    /**
     * With no person id the row is saved as given; otherwise affiliateadminorg, empgroup,
     * dependency and dependencytype are copied from the person's first active file of type 1010,
     * and left as given when no such file exists.
     */
    public void quitOrRetireOp(DynamicObject dy,long eventId){
        Long personId = dy.getLong("person");
        if(personId == null || personId == 0L){
            addAndEffectERManFile(dy,eventId);
        }else{
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfile");

            QFilter filter = new QFilter("person","=",personId);
            filter.and(new QFilter("filetype","=",Integer.valueOf(1010)));
            filter.and(new QFilter("status","=","1"));

            QFilter[] filters = {filter};

            DynamicObject[] dys =  hrBaseServiceHelper.query("org.id,affiliateadminorg.id,empgroup.id,dependency.id,dependencytype.id"
                    , filters);

            if(dys != null && dys.length >= 1){
                dy.set("affiliateadminorg",dys[0].getLong("affiliateadminorg.id"));
                dy.set("empgroup",dys[0].getLong("empgroup.id"));
                dy.set("dependency",dys[0].getLong("dependency.id"));
                dy.set("dependencytype",dys[0].getLong("dependencytype.id"));
            }

            addAndEffectERManFile(dy,eventId);
        }
    }

    public void defaultOp(Map<String,Object> paraMap){
        DynamicObject erFileDy = ERFileHelper.getActionERFileInfo(paraMap);

        // Throws before any write when ERFileHelper returns no file data.
        if(erFileDy == null){
            throw new KDBizException(ResManager.loadKDString("生成员工关系管理档案错误", "ERManFileService_1", "hr-hers-business", new Object[0]));
        }

        Long ceId = (Long)paraMap.get("ce");

        addAndEffectERManFile(erFileDy,ceId);
    }
}
