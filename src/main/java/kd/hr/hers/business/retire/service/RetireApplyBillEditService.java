/*
 * Static helpers for the retirement application edit page. setPersonInfo gathers a person's data
 * from several queries, writes it into the data model and records the written field names.
 * setBillHeadFieldInfo copies model values into header labels, the avatar and the QR code.
 * setSuperiorInfo shows up to two direct superiors. Other helpers copy organization ids from JSON
 * and validate the employee file. All calls share one process-wide static cache whose key set
 * lists fields to clear. setPersonInfo clears those fields before loading a new person and then
 * adds the names it wrote, so each selection resets what the previous one filled.
 */
package kd.hr.hers.business.retire.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hers.business.parttime.service.ParttimeServiceHelper;
import kd.hr.hers.business.retire.validator.ValidateHandler;
import kd.hr.hers.common.retire.util.CommonUtil;

/**
 * 编辑页公共服务逻辑
 */
public class RetireApplyBillEditService {

    /**
     * Only key used in the cache map.
     */
    private static final String CACHE_PERSON_INFO = "PERSON_INFO_FIELDS";

    private static final Log logger = LogFactory.getLog(RetireApplyBillEditService.class);

    /**
     * Shared by every page instance in the JVM; setCache merges new entries, so the key set only
     * grows, and only the keys are read back.
     */
    private static final ConcurrentHashMap<String, HashMap<String, Object>> cache = new ConcurrentHashMap<>();

    static {
        // Seeds the three organization fields written by setOrgInfoOnPreRetire, so they are
        // cleared from the first call on; the null values are never read.
        HashMap<String, Object> cacheMap = new HashMap<>();
        cacheMap.put("bhrbu", null);
        cacheMap.put("baffiliateadminorg", null);
        cacheMap.put("bempgroup", null);
        cache.put(CACHE_PERSON_INFO, cacheMap);
    }

    /**
     * 设置员工信息
     */
    public static void setPersonInfo(IFormView formView, IDataModel model, long personId) {
        HashMap<String, Object> personInfoMap = new HashMap<>();
        // Reset runs before the zero check, so passing 0 clears previously loaded fields and loads
        // nothing.
        CommonPageService.resetViewData(model, getAllFieldsInCache());
        if (personId == 0L) {
            return;
        }
        // 人员非任职经历信息
        DynamicObject perNontsprop = CommonQueryService.queryPernontspropByPersonId(personId);
        if (null != perNontsprop) {
            // The non-job properties form the base map; each later source is merged with putAll,
            // so on a shared key the last source wins (region info over employment, job and file
            // data).
            personInfoMap = CommonUtil.parserDynamicObject(perNontsprop);
        }

        // 人员档案信息
        DynamicObject personWorkInfo = CommonQueryService.queryPrimaryErManFileByPersonId(personId);
        if (null != personWorkInfo) {
            // Employee-file data is parsed with the "empposrel." argument, unlike the other
            // sources.
            HashMap<String, Object> personWorkInfoMap = CommonUtil.parserDynamicObject(personWorkInfo, "empposrel.");
            personInfoMap.putAll(personWorkInfoMap);
        }

        // 人员任职信息
        DynamicObject personJobInfo = CommonQueryService.queryEmpjobrelByPersonId(personId);
        if (null != personJobInfo) {
            HashMap<String, Object> personJobInfoMap = CommonUtil.parserDynamicObject(personJobInfo);
            personInfoMap.putAll(personJobInfoMap);
        }

        // 人员工作履历
        DynamicObject personEmpInfo = CommonQueryService.queryEmpentrelByPersonId(personId);
        if (null != personEmpInfo) {
            HashMap<String, Object> personEmpInfoMap = CommonUtil.parserDynamicObject(personEmpInfo);
            personInfoMap.putAll(personEmpInfoMap);
        }

        // 个人地区信息
        DynamicObject personRegionInfo = CommonQueryService.queryPerregioninfoByPersonId(personId);
        if (null != personRegionInfo) {
            HashMap<String, Object> personRegionInfoMap = CommonUtil.parserDynamicObject(personRegionInfo);
            personInfoMap.putAll(personRegionInfoMap);
        }

        // A fresh id is reserved for newemployee on every call without saving a record;
        // RetManageService later passes this value as the new employee in the organization change.
        long newEmployeeId = ORM.create().genLongId("hers_employee");
        personInfoMap.put("newemployee", newEmployeeId);
        // 将查到的数据填充到页面对应的字段上，同时传入新的员工id，并缓存这些字段
        CommonPageService.setMap2ViewData(model, personInfoMap);
        // Records the names just written so the next setPersonInfo call resets them.
        setCache(CACHE_PERSON_INFO, personInfoMap);
    }

    /**
     * 设置离退休申请单字段信息
     */
    public static void setBillHeadFieldInfo(IDataModel model, IFormView viewObject) {
        // The org value must already be set, since it is cast and read without a null check.
        String org = ((DynamicObject) model.getValue("org")).getString("name");
        Label labelOrg = viewObject.getControl("lblorgview");
        labelOrg.setText(org);
        String billNO = (String) model.getValue("billno");
        DynamicObject fillDyo = (DynamicObject) model.getValue("filliner");
        String fillName = fillDyo == null ? null : fillDyo.getString("name");
        Date createDate = (Date) model.getValue("createtime");
        String createTime = createDate != null ? HRDateTimeUtils.formatDate(createDate) : "";
        String companyName = getFiledValue(model,"company");
        String adminOrgName = getFiledValue(model,"adminorg");
        DynamicObject position = (DynamicObject) model.getValue("position");
        // Uses the position name when a position is set, else the job name, which becomes the
        // localized unknown text when job is empty too.
        String positionName = position != null ? position.getString("name") : getFiledValue(model,"job");
        String personName = getFiledValue(model,"person");
        String empNumber = "";
        String avatar = "";
        Object value = model.getValue("person");
        if (null != value) {
            empNumber = ((DynamicObject) value).getString("number");
            avatar = ((DynamicObject) value).getString("headsculpture");
        }
        OperationStatus pageStatus = viewObject.getFormShowParameter().getStatus();
        // Person details, superiors, avatar and QR code are filled only in view mode, or in
        // add-new mode once a person with a number is selected.
        if (OperationStatus.VIEW.equals(pageStatus) || (OperationStatus.ADDNEW.equals(pageStatus) && HRStringUtils.isNotEmpty(empNumber))) {
            long personId = ((DynamicObject) model.getValue("person")).getLong("id");
            // The employee value must be non-null here, and its text is parsed with Long.valueOf.
            String employId = model.getValue("employee").toString();
            if (HRStringUtils.isNotEmpty(employId)) {
                //设置上级信息
                setSuperiorInfo(viewObject, personId, Long.valueOf(employId));
            }
            Label labelPersonNo = viewObject.getControl("lblpersonno");
            labelPersonNo.setText(empNumber);
            Image imgHeadSculpture = viewObject.getControl("imghead");
            if (HRStringUtils.isEmpty(avatar)) {
                // 设置默认头像
                avatar = "/images/pc/emotion/default_person_82_82.png";
            }
            imgHeadSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(avatar));
            Label labelPersonPanel = viewObject.getControl("lblpersonname");
            labelPersonPanel.setText(personName);
            String barCode = (String) model.getValue("barcode");
            // A barcode with the "REA" prefix is generated only when none exists and is written
            // back, so later calls keep the same code.
            if (HRStringUtils.isEmpty(barCode)) {
                barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(),"REA");
            }
            model.setValue("barcode",barCode);
            QRCode qrCode = viewObject.getControl("qrcode");
            Object barQrCode = model.getValue("barcode");
            if (barQrCode != null) {
                qrCode.setUrl(barQrCode.toString());
            }
        }

        // Both gender images are hidden first; "1" shows the male image, "2" the female one, and
        // null or other values leave both hidden.
        viewObject.setVisible(false, new String[]{"imagemale"});
        viewObject.setVisible(false, new String[]{"imagefemale"});
        Optional.ofNullable(model.getValue("gender")).ifPresent(e -> {
            switch (e.toString()) {
                case "1":
                    viewObject.setVisible(true, new String[]{"imagemale"});
                    break;
                case "2":
                    viewObject.setVisible(true, new String[]{"imagefemale"});
                default:
                    break;
            }
        });

        // Empty labor relation fields display as the localized unknown text.
        String wordStatus = getFiledValue(model,"laborrelstatus");
        String wordType = getFiledValue(model,"laborreltype");

        Label labelBillNumberView = viewObject.getControl("lblbillnoedit");
        labelBillNumberView.setText(billNO);
        Label labelCreatorView = viewObject.getControl("lblcreatoredit");
        labelCreatorView.setText(fillName);
        Label labelCreateDateView = viewObject.getControl("lblcreatetimeedit");
        labelCreateDateView.setText(createTime);
        // Set again outside the detail block, so in other page states the number label shows the
        // empty string.
        Label labelEmpnumber = viewObject.getControl("lblpersonno");
        labelEmpnumber.setText(empNumber);

        // Edit-panel and view-panel labels receive the same values, so whichever panel is shown
        // matches.
        Label labelBillNumber = viewObject.getControl("lblbillnoview");
        labelBillNumber.setText(billNO);
        Label labelCreator = viewObject.getControl("lblcreatorview");
        labelCreator.setText(fillName);
        Label labelCreateDate = viewObject.getControl("lblcreatetimeview");
        labelCreateDate.setText(createTime);
        Label labelCompany = viewObject.getControl("lblcompany");
        labelCompany.setText(companyName);
        Label labelAdminOrg = viewObject.getControl("lbladminorg");
        labelAdminOrg.setText(adminOrgName);
        Label labelPosition = viewObject.getControl("lblposition");
        labelPosition.setText(positionName);
        Label labelPersonName = viewObject.getControl("lblpername");
        labelPersonName.setText(personName);

        Label labelWorkStatus = viewObject.getControl("laborrelstatus11");
        labelWorkStatus.setText(wordStatus);
        Label labelWorkType = viewObject.getControl("lbllabortype11");
        labelWorkType.setText(wordType);

    }

    /**
     * 设置上级信息
     */
    public static void setSuperiorInfo(IFormView viewObject, Long personId, Long employId) {

        //先设置不可见，找出员工直接上级后设置为可见，目前最多显示2个直接上级
        viewObject.setVisible(false, new String[]{"lblleadername"});
        // All superior controls start hidden and are shown only after a superior record is found.
        viewObject.setVisible(false, new String[]{"imgsuphead"});
        viewObject.setVisible(false, new String[]{"lblleadername1"});
        viewObject.setVisible(false, new String[]{"imgsuphead1"});
        Label lblSupTag = viewObject.getControl("lblsuptag");
        lblSupTag.setText(ResManager.loadKDString("直接上级：", "RetireApplyBillEditService_0", "hr-hers-business"));

        // Falls back to the invalid employment-organization record when no current one exists, so
        // the superior lookup still gets an id.
        DynamicObject empposorgrel = ParttimeServiceHelper.getEmpposorgrel(employId);
        if (empposorgrel == null) {
            empposorgrel = ParttimeServiceHelper.getEmpposorgrelInvalid(employId);
        }
        //任职经历id（人员组织身份id=任职经历id）
        Long empposId = HRDyObjectPropUtil.getId(empposorgrel);

        // The remote service returns a map of id lists; only the list of the first entry the
        // iterator yields is used.
        Map<Long, List<Long>> leaders = (Map<Long, List<Long>>)
                HRMServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSService", "getSuperiorByAdministrativeReport", new Object[] {personId, null, empposId});
        logger.info("query superior result: " + leaders);
        List<Long> leaderIds = new ArrayList<>();
        if(!leaders.isEmpty()){
            Set<Map.Entry<Long, List<Long>>> entries = leaders.entrySet();
            Map.Entry<Long, List<Long>> next = entries.iterator().next();
            leaderIds = next.getValue();
        }

        // With no entry or an empty list the tag reads as having no information, and the superior
        // controls stay hidden.
        if(leaders.isEmpty() || leaderIds.isEmpty()){
            // 提示直接上层暂未维护
            lblSupTag.setText(ResManager.loadKDString( "直接上级：暂无信息","RetireApplyBillEdit_3", "hr-hers-formplugin" ));
        }

        //先赋值第一个直接上级
            if (null != leaderIds && !leaderIds.isEmpty()) {
                Long leader = leaderIds.get(0);
                DynamicObject leaderDy = new HRBaseServiceHelper("hers_person")
                        .queryOriginalOne("id,name,headsculpture", leader);
                // Name and avatar are shown only when the person record for the id is found;
                // otherwise those controls stay hidden.
                if (null != leader && leaderDy != null) {
                    Label lblSuperior = viewObject.getControl("lblleadername");
                    String superiorName = leaderDy.getString("name");
                    lblSuperior.setText(superiorName);
                    String headPic = leaderDy.getString("headsculpture");
                    Image imgHeadSculpture = viewObject.getControl("imgsuphead");
                    if (HRStringUtils.isEmpty(headPic)) {
                        // 若无头像，设置默认头像
                        headPic = "/images/pc/emotion/default_person_82_82.png";
                    }
                    imgHeadSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(headPic));
                    viewObject.setVisible(true, new String[]{"lblleadername"});
                    viewObject.setVisible(true, new String[]{"imgsuphead"});

                }

                //若有多个直接上级，再赋值第二个
                if (leaderIds.size() > 1) {
                    Long leader2 = leaderIds.get(1);
                    DynamicObject leaderDy2 = new HRBaseServiceHelper("hers_person")
                            .queryOriginalOne("id,name,headsculpture", leader2);
                    if (null != leader2 && null != leaderDy2) {
                        Label lblSuperior2 = viewObject.getControl("lblleadername1");
                        String superiorName2 = leaderDy2.getString("name");
                        lblSuperior2.setText(superiorName2);
                        String headPic2 = leaderDy2.getString("headsculpture");
                        Image imgHeadSculpture2 = viewObject.getControl("imgsuphead1");
                        if (HRStringUtils.isEmpty(headPic2)) {
                            // 若无头像，设置默认头像
                            headPic2 = "/images/pc/emotion/default_person_82_82.png";
                        }
                        imgHeadSculpture2.setUrl(HRImageUrlUtil.getImageFullUrl(headPic2));
                        viewObject.setVisible(true, new String[]{"lblleadername1"});
                        viewObject.setVisible(true, new String[]{"imgsuphead1"});
                    }
                }

            }
    }

    /**
     * 获取基础资料字段的名称，字段为空时返回“未知”
     */
    private static String getFiledValue(IDataModel model,String fieldName){
        // Expects a base-data field; its "name" is returned, or the localized unknown text when
        // the field is empty.
        DynamicObject dynamicObject = (DynamicObject) model.getValue(fieldName);
        if(dynamicObject == null){
            return  ResManager.loadKDString( "未知","RetireApplyBillEdit_0", "hr-hers-formplugin" );
        }
        return  dynamicObject.getString("name");
    }

    /**
     * 设置组织信息
     */
    public static void setOrgInfoOnPreRetire(IDataModel model, JSONObject personJson){
        // The org id is written to both "org" and "bhrbu"; the three b-fields are the ones seeded
        // into the cache and cleared by setPersonInfo.
        Long orgId = personJson.getLong("org");
        Long affiliateadminorgId = personJson.getLong("affiliateadminorg");
        Long empgroupId = personJson.getLong("empgroup");
        model.setValue("org", orgId);
        model.setValue("bhrbu", orgId);
        model.setValue("baffiliateadminorg", affiliateadminorgId);
        model.setValue("bempgroup", empgroupId);
    }

    /**
     * 校验员工档案，返回校验提示信息
     */
    public static String checkTransactionalBeforeEdit(long personId) {
        // Returns "" for personId 0 without validating; otherwise the validator's message for the
        // person's employee file is returned.
        if(personId==0L)
            return "";
        DynamicObject dyo = CommonQueryService.queryErmanFileByPersonId(personId, "employee, person");
        return ValidateHandler.doValidate(dyo);
    }

    /**
     * With a bill number, validation runs on a transient, unsaved application bill carrying the
     * file's employee, person and the given number; the employee-file query is expected to return
     * a row, because its result is read without a null check.
     */
    public static String checkTransactionalBeforeEdit(long personId, Object billNo) {
        if(billNo==null )
            return checkTransactionalBeforeEdit(personId);
        if(personId==0L)
            return "";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_retireapplybill");
        DynamicObject dyo = CommonQueryService.queryErmanFileByPersonId(personId, "employee, person");
        DynamicObject dot = helper.generateEmptyDynamicObject();
        dot.set("employee", dyo.getLong("employee"));
        dot.set("person", dyo.getLong("person"));
        dot.set("billno",billNo.toString());
        return ValidateHandler.doValidate(dot);
    }


    private static ConcurrentHashMap<String, HashMap<String, Object>> getCache() {
        return cache;
    }

    /**
     * Stores the given map itself when the key is absent; otherwise merges it into the existing
     * map. Because the static block seeds the key, calls normally take the merge path.
     */
    private static synchronized void setCache(String k, HashMap<String, Object> v) {
        HashMap<String, Object> cacheMap = cache.get(k);
        if (null == cacheMap) {
            cache.put(k, v);
            return;
        }
        cacheMap.putAll(v);
    }

    /**
     * Returns null when there is nothing to clear, else a copy of the key set so callers cannot
     * alter the cache through it.
     */
    public static synchronized Set<String> getAllFieldsInCache() {
        if (cache.isEmpty()) {
            return null;
        }
        if (null == cache.get(CACHE_PERSON_INFO) || cache.get(CACHE_PERSON_INFO).isEmpty()) {
            return null;
        }
        return new HashSet<>(cache.get(CACHE_PERSON_INFO).keySet());
    }
}
