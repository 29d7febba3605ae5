/*
 * Creates retirement handling bills from retirement application bills and later puts those
 * handling bills into effect. addRetireManageBill copies each application's same-named properties
 * onto a new handling bill, skipping the fields in noCopyFields. It then links the source
 * application, stamps default values and saves every bill in one batch. effectRetire runs
 * effectRetire0 inside a transaction. effectRetire0 finds the open events raised from the linked
 * applications, then changes organization, ends the employee file and disables work roles for each
 * bill. It then saves the bills, updates application and event status and puts the job history
 * into effect.
 */
package kd.hr.hers.business.retire.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hers.business.file.service.SyncWorkRolesService;
import kd.hr.hers.business.file.service.ermanfile.ERManFileService;
import kd.hr.hers.business.personnelchange.service.PersonnelChangeService;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.business.quit.ChgOrgHelper;

import org.apache.curator.shaded.com.google.common.collect.Sets;

public class RetManageService {
    private Log logger = LogFactory.getLog(RetManageService.class);

    /**
     * Eagerly built single instance; the private constructor leaves getInstance as the only way to
     * obtain it.
     */
    private static final RetManageService retManageService = new RetManageService();

    public static RetManageService getInstance() {
        return retManageService;
    }

    private RetManageService() {
    }

    /**
     * Numbering, status, link, audit and creator/modifier fields are not copied from the
     * application, so the handling bill does not inherit them; several are filled instead by
     * setRetManageDefaultFields or by the explicit retireapplyid assignment.
     */
    private static String noCopyFieldStr = "billno,billstatus,barcode,mretirestatus,retirestatus,retireapplyid,confirmdate," +
            "retendreason,creator,createtime,modifier,modifytime,auditor,auditdate,auditstatus,retendexplain";
    private static String[] noCopyFields = noCopyFieldStr.split(",");
    private HRBaseServiceHelper retManageHelper = new HRBaseServiceHelper("hers_retiremanagebill");


    /**
     * 用离退休申请单中与离退休经办单同名的字段数据填充经办单（排除不复制的字段），
     * 关联申请单并设置经办单的默认字段值后保存。
     */
    public void addRetireManageBill(DynamicObject... dys) {
        logger.info("addRetireManageBill params ："+ Arrays.toString(dys));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("hers_retiremanagebill");
        Set<String> allFieldSet = entityType.getAllFields().keySet();
        Set<String> allFields = new HashSet<>();
        allFields.addAll(allFieldSet);
        // Candidate fields are the handling bill's fields minus the excluded ones; "entryentity"
        // is added so that property is copied too when the application carries it.
        allFields.removeAll(Sets.newHashSet(noCopyFields));
        allFields.add("entryentity");
        DynamicObject[] targetDys = new DynamicObject[dys.length];
        int i = 0;
        // At least one bill must be passed; the property list is read from the first bill and used
        // for every bill, so all inputs are expected to share that entity type.
        DataEntityPropertyCollection properties = dys[0].getDataEntityType().getProperties();
        for (DynamicObject dy : dys) {
            DynamicObject targetDy = retManageHelper.generateEmptyDynamicObject();
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                // Only names present on both entities and not excluded are copied; for example
                // billno exists on both but is skipped because it is in noCopyFields.
                if (allFields.contains(propertyName)) {
                    targetDy.set(propertyName, dy.get(propertyName));
                }
            }
            //关联离退休申请单
            targetDy.set("retireapplyid", dy.getPkValue());
            // Defaults are applied after copying, so they override any copied value with the same
            // name.
            setRetManageDefaultFields(targetDy);
            targetDys[i++] = targetDy;
        }

        retManageHelper.save(targetDys);
        logger.info("addRetireManageBill result ："+ Arrays.toString(targetDys));
    }

    /**
     * 为经办单设置默认字段值
     */
    private void setRetManageDefaultFields(DynamicObject targetDy) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        // The code rule receives the already populated bill, so the number is generated from its
        // current field values.
        String billno = CodeRuleServiceHelper.getNumber("hers_retiremanagebill",targetDy,null);
        targetDy.set("billno",billno);
        targetDy.set("billstatus","A");
        targetDy.set("auditstatus","C");
        // Barcode comes from the number generator with the "REM" prefix and the current date.
        targetDy.set("barcode", NumberGenerater.getInstance().generaterNextNumber(new Date(),"REM"));
        targetDy.set("mretirestatus","1");
        targetDy.set("retirestatus","1");
        targetDy.set("creator",userId);
        targetDy.set("filliner",userId);
        targetDy.set("fillindate",sysCurrentTime);
        targetDy.set("createtime",sysCurrentTime);
        targetDy.set("modifier",userId);
        targetDy.set("modifytime",sysCurrentTime);
    }


    /**
     * 生效离退休经办单，修改离退休申请单和离退休事件单状态
     */
    public void effectRetire(DynamicObject... retireBills) {
        // The work joins or opens a required transaction; any exception marks it for rollback and
        // is rethrown as KDBizException carrying only the message, and the handle is closed in
        // every case.
        TXHandle txHandle = TX.required();
        try {
            effectRetire0(retireBills);
        } catch (Exception e) {
            logger.error("retire effect fail："+e);
            txHandle.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            txHandle.close();
        }
    }

    /**
     * 生效事件数据
     */
    private void effectRetire0(DynamicObject... retireBills) {
        //根据申请单的id
        List<Long> retireapplyids = Arrays.stream(retireBills).map(retireBill -> retireBill.getLong("retireapplyid")).collect(Collectors.toList());
        //查询出这些申请单对应的离退休事件
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("hers_retireevent");
        // Only events with status "0" whose source bill is one of the linked applications are
        // loaded.
        QFilter statusFilter = new QFilter("status","=","0");
        QFilter sourceBillFilter = new QFilter("sourcebill","in",retireapplyids);
        DynamicObject[] events = eventHelper.query("id, sourcebill", new QFilter[]{statusFilter,sourceBillFilter});
        // Maps application id to event id; if two open events share one source bill, the later one
        // in the result overwrites the earlier.
        Map<Long, Long> retAppIdAndEventIds = new HashMap<>(events.length,1.0f);
        for (DynamicObject event : events) {
            retAppIdAndEventIds.put(event.getLong("sourcebill"),(Long)event.getPkValue());
        }
        List<Long> eventIds = Arrays.stream(events).map(event -> (Long)event.getPkValue()).collect(Collectors.toList());

        List<Long> personIds = Arrays.stream(retireBills).map(retireBill -> (Long)retireBill.getDynamicObject("person").getPkValue()).collect(Collectors.toList());

        for (DynamicObject dy : retireBills) {
            Long person = (Long)dy.getDynamicObject("person").getPkValue();
            // Status values are set on the in-memory bill and persisted only by the batch save
            // after the loop.
            dy.set("mretirestatus","3");
            dy.set("retirestatus","2");

            //异动组织平台信息
            Map<String,Object> chgMap = new HashMap<>(16);
            chgMap.put("badminorg",dy.get("baffiliateadminorg"));
            chgMap.put("aemployee",dy.get("newemployee"));
            chgMap.put("effectdate",dy.get("retiredate"));
            chgMap.put("person",person);
            ChgOrgHelper.getInstance().generateAndEffectChgOrg(chgMap);

            //员工档案置为历史数据
            ERManFileService.getInstance().terminalERManFile(null,dy.getLong("employee"),null,retAppIdAndEventIds.get(dy.getLong("retireapplyid")),dy.getDate("retiredate"));

            //同步工作角色：企业中的禁用员工角色
            SyncWorkRolesService.syncDisableWorkRole(dy.getLong("employee"),null,"employee", PersonnelChangeServiceHelper.getDisplayEndDate(dy.getDate("retiredate")));

        }
        // Bills are saved before the application and event updates and the job-history step that
        // consume retireapplyids and eventIds.
        retManageHelper.save(retireBills);
        //2.修改离退休申请单和事件单状态
        RetireServiceHelper.effectRetireApplyBill(retireapplyids.toArray(new Long[retireapplyids.size()]));
        //3.生效任职经历
        PersonnelChangeService.getInstance().batchEffectHisForRetire(eventIds);
    }
}
