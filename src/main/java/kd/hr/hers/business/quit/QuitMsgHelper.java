/*
 * Sends platform messages about quit bills to the people involved. Each public method takes apply
 * bills or collaboration bills and finds the matching quit transaction bills through
 * getTransBillDys. getSendMsgUserInfo then builds one recipient map per transaction bill with the
 * person's name and number, the collaboration-bill transactors and the administrative superiors.
 * The public method fixes a title, a tag and content templates. sendMessages fills each template
 * with the name and number and passes every non-empty one to sendMessageSingle for its recipient
 * group.
 */
package kd.hr.hers.business.quit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *  离职流程消息通知
 */
public class QuitMsgHelper {

    /**
     * The private constructor leaves the static instance as the only object, reached through
     * getInstance.
     */
    private QuitMsgHelper(){}

    private static final QuitMsgHelper quitMsgHelper=new QuitMsgHelper();

    private static Log logger = LogFactory.getLog(QuitMsgHelper.class);

    public static QuitMsgHelper getInstance(){
        return quitMsgHelper;
    }

    /** 发送离职流程审批通过消息通知
     * @param dys 离职申请单
     */
    public void sendApproveMsg(DynamicObject[] dys){
        // The "hers_quitapplybill_view" name makes getTransBillDys match transaction bills through
        // their apply field.
        List<Map<String,Object>> dataMap = getSendMsgUserInfo(dys,"hers_quitapplybill_view");

        Map<String,Object> msgInfoMap=new HashMap<>();
        // {0} and {1} are MessageFormat slots later filled with the person's name and number, so
        // name X with number 001 gives "X（001）" followed by the loaded text.
        String namePlace = "{0}";
        String numberPlace = "（{1}）";
        msgInfoMap.put("title",
            ResManager.loadKDString("离职申请审批通过","QuitMsgHelper_0","hr-hers-business",new Object[0]));
        msgInfoMap.put("superiorcontent",namePlace+numberPlace+
            ResManager.loadKDString("离职申请审批通过。","QuitMsgHelper_1","hr-hers-business",new Object[0]));
        msgInfoMap.put("transactorcontent",namePlace+numberPlace+
            ResManager.loadKDString("离职申请审批通过，请处理离职协作任务。","QuitMsgHelper_2","hr-hers-business",new Object[0]));
        msgInfoMap.put("tag",
            ResManager.loadKDString("离职","QuitMsgHelper_3","hr-hers-business",new Object[0]));

        // No hrbpcontent is set, so only superiors and transactors receive messages, each group
        // with its own text.
        sendMessages(dataMap,msgInfoMap);
    }

    /** 发送离职转办理消息通知
     * @param dys 离职申请单
     */
    public void sendTransactionMsg(DynamicObject[] dys){
        // The recipient lookup is the same as in sendApproveMsg; only the title and contents
        // differ.
        List<Map<String,Object>> dataMap = getSendMsgUserInfo(dys,"hers_quitapplybill_view");

        Map<String,Object> msgInfoMap=new HashMap<>();
        String namePlace = "{0}";
        String numberPlace = "（{1}）";
        msgInfoMap.put("title",
            ResManager.loadKDString("转离职办理","QuitMsgHelper_4","hr-hers-business",new Object[0]));
        msgInfoMap.put("superiorcontent",namePlace+numberPlace+
            ResManager.loadKDString("离职申请已直接转离职办理。","QuitMsgHelper_5","hr-hers-business",new Object[0]));
        msgInfoMap.put("transactorcontent",namePlace+numberPlace+
            ResManager.loadKDString("离职申请已直接转离职办理，请处理离职协作任务。","QuitMsgHelper_6","hr-hers-business",new Object[0]));
        msgInfoMap.put("tag",
            ResManager.loadKDString("离职","QuitMsgHelper_3","hr-hers-business",new Object[0]));

        sendMessages(dataMap,msgInfoMap);
    }

    /** 发送离职办理完成消息通知
     * @param dys 离职协作单
     */
    public void sendTransacFinishMsg(DynamicObject[] dys){
        // Collaboration bills lead to their transaction bill through their quittransactentry
        // value.
        List<Map<String,Object>> dataMap = getSendMsgUserInfo(dys,"hers_quitcolla");

        Map<String,Object> msgInfoMap=new HashMap<>();
        String namePlace = "{0}";
        String numberPlace = "（{1}）";
        msgInfoMap.put("title",
            ResManager.loadKDString("离职办理完成","QuitMsgHelper_7","hr-hers-business",new Object[0]));
        // Only superiorcontent is set here, so transactors get no message when the transaction is
        // finished.
        msgInfoMap.put("superiorcontent",namePlace+numberPlace+
            ResManager.loadKDString("已完成离职办理事宜。","QuitMsgHelper_8","hr-hers-business",new Object[0]));
        msgInfoMap.put("tag",
            ResManager.loadKDString("离职","QuitMsgHelper_3","hr-hers-business",new Object[0]));

        sendMessages(dataMap,msgInfoMap);
    }


    /**
     * 发送消息通知
     * @param dataMap
     * @param msgInfoMap
     */
    private void sendMessages(List<Map<String,Object>> dataMap, Map<String,Object> msgInfoMap){
        // Each recipient map yields up to three messages, one per group with non-empty content.
        // Groups whose id list is null or empty are skipped inside sendMessageSingle.
        for (Map<String, Object> infoMap: dataMap) {
            String personName=(String)infoMap.get("name");
            String personNumber=(String)infoMap.get("number");
            List<Long> transactorIds=(List<Long>)infoMap.get("transactor");
            List<Long> superiorIds=(List<Long>)infoMap.get("superior");
            List<Long> hrbpIds=(List<Long>)infoMap.get("hrbp");

            // Title and tag are the same for every group and every person in one call.
            String title=(String)msgInfoMap.get("title");
            String tag=(String)msgInfoMap.get("tag");
            String transactorContent=(String)msgInfoMap.get("transactorcontent");
            String superiorContent=(String)msgInfoMap.get("superiorcontent");
            String hrbpContent=(String)msgInfoMap.get("hrbpcontent");
            if (!HRStringUtils.isEmpty(transactorContent)){
                //办理消息
                String msgtransactorContent= MessageFormat.format(transactorContent,personName,personNumber);
                sendMessageSingle(title,msgtransactorContent,transactorIds,tag);
            }
            if (!HRStringUtils.isEmpty(superiorContent)){
                //上级消息
                String msgSuperiorContent= MessageFormat.format(superiorContent,personName,personNumber);
                sendMessageSingle(title,msgSuperiorContent,superiorIds,tag);
            }
            if (!HRStringUtils.isEmpty(hrbpContent)){
                //人力BP消息
                String msghrbpContent= MessageFormat.format(hrbpContent,personName,personNumber);
                sendMessageSingle(title,msghrbpContent,hrbpIds,tag);
            }
        }
    }


    /**
     * 获取需要发送消息的用户信息(办理人、上级)用map封装
     * @param dys
     * @param entityName
     * @return
     */
    private List<Map<String,Object>> getSendMsgUserInfo(DynamicObject[] dys,String entityName){
        // Empty input returns an empty list without querying.
        if (dys.length==0){
            return new ArrayList<>();
        }
        // 先根据离职协作单或离职申请单找离职办理单
        DynamicObject[] transDys = getTransBillDys(dys,entityName);
        List<Long> billIds = new ArrayList<>(transDys.length);
        for (DynamicObject dy:transDys){
            Long billId = dy.getLong("id");
            billIds.add(billId);
        }
        // 再根据离职办理单，找离职协作单中的办理人
        HRBaseServiceHelper collaServiceHelper = new HRBaseServiceHelper("hers_quitcolla");
        // One query reads all collaboration bills of the found transaction bills, and their
        // transactors are grouped by transaction bill id.
        QFilter idFilter = new QFilter("quittransactentry","in",billIds);
        DynamicObject[] collaObjs = collaServiceHelper.query("quittransactentry,transactor.id",new QFilter[]{idFilter});
        Map<Long,List<Long>> transactorMap = new HashMap<>();
        for (DynamicObject collaObj:collaObjs){
            Long transBillId = collaObj.getLong("quittransactentry");
            Long transactorId = collaObj.getLong("transactor.id");
            putToTransMap(transactorMap,transBillId,transactorId);
        }
        // 封装map
        List<Map<String,Object>> dataMap = new ArrayList<>(transDys.length);
        // There is one entry per transaction bill found, not per input bill, in the order the
        // bills were loaded.
        for (DynamicObject dy:transDys){
            Map<String,Object> infoMap = new HashMap<>(16);

            // 办理人
            Long billId = dy.getLong("id");
            // Stays null when no collaboration bill points to this transaction bill;
            // sendMessageSingle then skips the transactor message.
            List<Long> transactorIds = transactorMap.get(billId);
            infoMap.put("transactor",transactorIds);

            // 人员信息
            String personName = dy.getString("person.name");
            String personNumber = dy.getString("person.number");
            Long personId = dy.getLong("person.id");
            Long employeeId = dy.getLong("bemployee.id");
            infoMap.put("name",personName);
            infoMap.put("number",personNumber);
            infoMap.put("id",personId);

            // 员工任职信息
            DynamicObject empposorgrel = getEmpposorgrel(employeeId);
            // Only the id of the primary position record with business status 1 is passed to the
            // superior lookup; a missing record passes null.
            Long empposId = empposorgrel == null ? null : empposorgrel.getLong("id");

            // 上级
            Map<Long, List<Long>> superiorIds = (Map<Long, List<Long>>)HRMServiceHelper.invokeBizService(
                "hrmp", "hbss", "IHBSSService", "getSuperiorByAdministrativeReport",
                new Object[]{personId,null,empposId});
            // The service result maps keys to superior id lists. The loop keeps the list of the
            // last entry iterated, so a single-entry result yields that list, and a null result
            // leaves an empty list.
            List<Long> supIds = new ArrayList<>();
            if (superiorIds !=null){
                for (Map.Entry<Long, List<Long>> superiorEntry: superiorIds.entrySet()){
                    supIds = superiorEntry.getValue();
                }
            }
            infoMap.put("superior",supIds);

            dataMap.add(infoMap);
        }

        return dataMap;
    }

    private DynamicObject[] getTransBillDys(DynamicObject[] dys,String entityName){
        List<Long> billIds = new ArrayList<>(dys.length);
        for (DynamicObject dy:dys){
            long id;
            // Apply bills are matched by their own id against the transaction bill's apply field.
            // Any other entity name is treated as a collaboration bill whose quittransactentry
            // holds the transaction bill id.
            if (entityName.equals("hers_quitapplybill_view")){
                id = dy.getLong("id");
            } else {
                id = dy.getLong("quittransactentry");
            }
            billIds.add(id);
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_quittransactionbill");
        QFilter idfilter;
        if (entityName.equals("hers_quitapplybill_view")){
            idfilter = new QFilter("apply","in",billIds);
        } else {
            idfilter = new QFilter("id","in",billIds);
        }
        QFilter[] filters = {idfilter};
        // Full objects are loaded, so the caller can read person.name, person.number, person.id
        // and bemployee.id from them.
        DynamicObject[] transDys = hrBaseServiceHelper.loadDynamicObjectArray(filters);
        return transDys;
    }


    /**
     * Appends a transactor to the list for its transaction bill, so rows (100,7) and (100,9) give
     * {100:[7,9]}. Duplicates are kept here and removed at send time.
     */
    private void putToTransMap(Map<Long,List<Long>> dataMap,Long transBillId,Long transactorId){
        List<Long> transactorIds = dataMap.get(transBillId);
        if (transactorIds == null || transactorIds.isEmpty()){
            transactorIds = new ArrayList<>();
        }
        transactorIds.add(transactorId);
        dataMap.put(transBillId,transactorIds);
    }

    /**
     * 发送单人消息
     * @param title
     * @param content
     * @param userIds
     * @param tag
     * @return
     */
    private long sendMessageSingle(String title,String content,List<Long> userIds,String tag){

        // Returns 0 and sends nothing when there are no recipients; otherwise it returns the value
        // from MessageCenterServiceHelper.sendMessage.
        if (userIds==null || userIds.isEmpty()){
            return 0;
        }
        // 用户ID去重
        List<Long> userIdsList = userIds.stream().distinct().collect(Collectors.toList());

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setTitle(title);
        messageInfo.setContent(content);

        messageInfo.setUserIds(userIdsList);
        // Sender id 0, the flowassist public account and the edit operation are the same for every
        // message sent from this class.
        messageInfo.setSenderId(0L);
        messageInfo.setSendTime(new Date());
        messageInfo.setPubaccNumber("flowassist");
        messageInfo.setOperation("edit");
        messageInfo.setTag(tag);

        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Looks up the employee's primary (isprimary 1) position relation with businessstatus 1. The
     * result may be null, which getSendMsgUserInfo checks before reading its id.
     */
    private DynamicObject getEmpposorgrel(Long employeeId){
        HRBaseServiceHelper empposorgrelHelper = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter employeeFilter = new QFilter("employee","=",employeeId);
        QFilter isPrimaryFilter = new QFilter("isprimary","=","1");
        QFilter effectFilter = new QFilter("businessstatus","=","1");
        return empposorgrelHelper.queryOriginalOne("id,depemp,company,adminorg,position,job,workplace,startdate",new QFilter[]{employeeFilter,isPrimaryFilter,effectFilter});
    }
}
