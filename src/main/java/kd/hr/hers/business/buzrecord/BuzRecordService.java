/*
 * Keeps business handling records in hr_buzrecord in step with the bills they track, matching a
 * record to a bill by the bill's primary key in buzbill. Each public entry point loads the
 * existing records for the given bills and creates missing ones only in the status that starts
 * tracking (submit, H or K). It then sets the new audit status and dates and saves through
 * BuzRecordHelper, whose save derives the sort value from the audit status so lists order by
 * stage. processBuzRelation instead reaches records through the intention id held on relation
 * bills, and every caller shares the one instance from getInstance.
 */
package kd.hr.hers.business.buzrecord;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.common.PersonInitHelper;

/**
 * 业务办理记录服务类
 */
public class BuzRecordService{
	
	private static final String NO = "0";
	private static final String YES = "1";
	private Log logger = LogFactory.getLog(BuzRecordService.class);
	
	private static final BuzRecordService buzRecordService = new BuzRecordService();
	
	private HRBaseServiceHelper buzRecordHelper = new BuzRecordHelper("hr_buzrecord");
	private static class BuzRecordHelper extends HRBaseServiceHelper {
		
		/**
		 * Maps audit status to sort value: pending work 1000, passed or unarchived 2000, not
		 * passed or archived 3000, discarded 4000; a status missing from this map leaves sort null
		 * on save.
		 */
		private Map<String, Integer> sortMap = new HashMap<>(16);

		public BuzRecordHelper(String entityName) {
			super(entityName);
			
			//业务办理记录按照顺序值正序排列，以下需求规则为：
			//待提交 在前
			//流程处理中（含待审批、已退回） 在中间
			//已通过 在最后
			
			//引入SORT（VALUE=顺序值）=1000（草稿）
			sortMap.put("B", 1000);//提交
			sortMap.put("D", 1000);//待审批
			sortMap.put("G", 1000);//已退回
			sortMap.put("H", 1000);//待生效
			sortMap.put("K", 1000);//待发起
			//已暂存
			sortMap.put("A", 1000);
			//SORT（VALUE=顺序值）=2000（已通过、未归档）
			sortMap.put("C", 2000);
			sortMap.put("I", 2000);
			//SORT（VALUE=顺序值）=3000（不通过、已归档）
			sortMap.put("E", 3000);
			sortMap.put("J", 3000);
			//已作废
			sortMap.put("F", 4000);
		}

		@Override
		public Object[] save(DynamicObject[] dobjs) {
			// Runs on every save through this helper, so sort always follows the audit status set
			// just before; for example a record moved to C by wfauditpass is stored with sort
			// 2000.
			for(DynamicObject dy : dobjs) {
				String status = dy.getString("auditstatus");
				dy.set("sort", sortMap.get(status));
			}
			
			return super.save(dobjs);
		}	
	}
	//单据操作状态对业务办理状态的映射，目前流程处理状态、提交（待审批）、生效（待生效->已通过）、作废、退回（暂存）、驳回（不通过）
	private Map<String, String> opStatusMap = new HashMap<>();
	//业务单据之间映射
	private Map<String, String> billEntityMap = new HashMap<>();

	public static BuzRecordService getInstance() {
		return buzRecordService;
	}

	private BuzRecordService() {
		opStatusMap.put("unsubmit", "A");
		opStatusMap.put("submit", "B");
		opStatusMap.put("wfauditpass", "C");
		opStatusMap.put("wfauditing", "D");
		opStatusMap.put("wfauditnotpass", "E");
		opStatusMap.put("discard", "F");
		opStatusMap.put("wfrejecttosubmit", "G");
		
		// Maps a bill type code to the entity name stored in a new record's entityname;
		// addBuzRecord ignores types not listed here.
		billEntityMap.put("REG", "hers_regbasebill_mob");
		billEntityMap.put("TRA", "hers_tranintentionbill_mob");
		billEntityMap.put("MOD", "hers_mobchginfohandle");
		billEntityMap.put("LEA", "hers_mobquitapplybill");
	}

	/**
	 * 入职、转调意向业务办理记录
	 * @param dys
	 * @param opType
	 * @param billType
	 */
	public void addBuzRecord(DynamicObject[] dys, String opType, String billType) {
		logger.info(MessageFormat.format("addBuzRecord param, dys:{0}, opType:{1}, billType:{2}", 
				Arrays.toString(dys), opType, billType));
		
		//操作类型不在需要进行状态流转的范围内直接返回
		if(!opStatusMap.containsKey(opType) || !billEntityMap.containsKey(billType)) {
			return;
		}
		
		// Existing records are matched by bill primary key, and a null result is treated as none
		// so the merge below still works.
		DynamicObject[] buzRecords = getBuzRecordDys(dys);
		if(null == buzRecords) {
			buzRecords = new DynamicObject[0];
		}
		// Bills whose primary key appears in no loaded record's buzbill are the only candidates
		// for a new record.
		DynamicObject[] newBills = getBillsWithoutRecord(dys, buzRecords);
		if(newBills.length > 0) {
			// New records are built only for submit. For any other op on bills without records,
			// nothing is added for them.
			List<DynamicObject> allRecords = new ArrayList<>(Arrays.asList(buzRecords));
			allRecords.addAll(Arrays.asList(initRecordInfo(newBills, opType, billType)));
			buzRecords = allRecords.toArray(new DynamicObject[allRecords.size()]);
		}

		//状态变更
		for(DynamicObject buzRecord : buzRecords) {
			
			// Loaded and new records alike get the mapped status, e.g. wfauditing gives D, which
			// save then turns into sort 1000.
			buzRecord.set("auditstatus", opStatusMap.get(opType));
			if(HRStringUtils.equals("submit", opType)) {
				//业务办理提交之后，记录提交日期
				buzRecord.set("submitdate", new Date());
			}
		}
		
		if(buzRecords.length > 0) {
			buzRecordHelper.save(buzRecords);
		}
	}
	
	public void deleteBuzRecord(List<Long> buzbillIds) {
		// Removes every record whose buzbill is among the given bill ids, whatever its status.
		QFilter billIdFilter = new QFilter("buzbill", "in", buzbillIds);
		
		buzRecordHelper.deleteByFilter(new QFilter[] {billIdFilter});
	}
	
	/**
	 * Builds one unsaved record per bill only when opType is submit; any other op yields an empty
	 * array.
	 */
	private DynamicObject[] initRecordInfo(DynamicObject[] dys, String opType, String billType) {
		List<DynamicObject> buzRecordList = new ArrayList<>(dys.length);
		
		for(DynamicObject dy : dys) {
			RequestContext.get().getUserId();
			if(HRStringUtils.equals("submit", opType)) {
				DynamicObject buzRecord = getBuzRecordDy(billType, dy);
				buzRecordList.add(buzRecord);	
			}
		}
		
		DynamicObject[] buzRecords = buzRecordList.toArray(new DynamicObject[buzRecordList.size()]);
		return buzRecords;
	}
	
	private DynamicObject[] getBuzRecordDys(DynamicObject[] dys) {
		// Bill primary keys are cast to Long, so the bills passed in must use Long keys.
		List<Long> buzbillIds = Arrays.stream(dys).map(dy->(Long)dy.getPkValue()).collect(Collectors.toList());
		return getBuzRecords(buzbillIds);
	}

	private DynamicObject[] getBillsWithoutRecord(DynamicObject[] dys, DynamicObject[] buzRecords) {
		List<Long> recordedBillIds = Arrays.stream(buzRecords).map(r -> r.getLong("buzbill")).collect(Collectors.toList());
		return Arrays.stream(dys).filter(dy -> !recordedBillIds.contains(dy.getPkValue())).toArray(DynamicObject[]::new);
	}

	/**
	 * Loads the fields that callers read or change, for all records whose buzbill is among the
	 * given ids.
	 */
	private DynamicObject[] getBuzRecords(Collection<Long> buzbillIds) {
		QFilter billIdFilter = new QFilter("buzbill", "in", buzbillIds);
			
		DynamicObject[] buzRecords = buzRecordHelper.query(
				"buzbill,submitdate,person,opperson,auditstatus,opdate,isshowrelatebill,"
				+ "relatebill,relateentityname,sort", 
				new QFilter[] {billIdFilter});
		return buzRecords;
	}

	/**
	 * Creates an unsaved record for one bill, copying person and bill number and stamping every
	 * date with the same instant; audit status is left for the caller, so sort is derived only
	 * when the caller saves.
	 */
	private DynamicObject getBuzRecordDy(String billType, DynamicObject dy) {
		DynamicObject buzRecord = buzRecordHelper.generateEmptyDynamicObject();
		buzRecord.set("person", dy.get("person"));
		buzRecord.set("billno", dy.get("billno"));
		
		buzRecord.set("billtype", billType);
		buzRecord.set("entityname", billEntityMap.get(billType));
		buzRecord.set("buzbill", dy.getPkValue());
				
		//设置默认值
		Date currentDate = new Date();
		buzRecord.set("submitdate", currentDate);
		buzRecord.set("createtime", currentDate);
		buzRecord.set("modifytime", currentDate);

		buzRecord.set("auditdate", currentDate);
		buzRecord.set("opperson", PersonInitHelper.initPersonId());
		buzRecord.set("opdate", currentDate);
		buzRecord.set("billstatus", "A");
		buzRecord.set("relatebill", 0);
		buzRecord.set("isexistsworkflow", 1);
		return buzRecord;
	}

	/**
	 * 信息变更申请业务办理记录
	 * @param buzbill
	 * @param status
	 */
	public void addFileChangeBuzRecord(long buzbill, String status) {
		logger.info(MessageFormat.format("addBuzRecord param, buzbill:{0}, opType:{1}", 
				buzbill, status));
		
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
		// The bill is loaded before knowing whether a record exists, because a new MOD record
		// copies its person and bill number.
		DynamicObject billDy = helper.queryOne("id,person,opperson,billno", buzbill);
		
		ArrayList<Long> buzbills = new ArrayList<>(1);
		buzbills.add(buzbill);
		DynamicObject[] buzRecords = getBuzRecords(buzbills);
		DynamicObject buzRecordDy = null;
		if(null == buzRecords || buzRecords.length == 0) {
			//没有记录时只有待发起状态才新建
			if(!HRStringUtils.equals(status, "K")) {
				return;
			}
			buzRecordDy = getBuzRecordDy("MOD", billDy);
		}else {
			// When several records share this bill, only the first one returned is updated.
			buzRecordDy = buzRecords[0];
		}
		
		//如果状态是待发起，说明之前是提交操作，因此记录提交日期
		if(HRStringUtils.equals(status, "K")) {
			buzRecordDy.set("submitdate", new Date());
		}
		
		//状态变更
		buzRecordDy.set("auditstatus", status);
		buzRecordDy.set("opdate", new Date());
		buzRecordDy.set("opperson", PersonInitHelper.initPersonId());
		
		buzRecordHelper.save(new DynamicObject[] {buzRecordDy});
	}
	
	/**
	 * 转调意向书况业务办理记录
	 * @param dys
	 * @param status
	 */
	public void addTranIntentionBuzRecord(DynamicObject[] dys, String status) {
		logger.info(MessageFormat.format("addBuzRecord param, dys:{0}, status:{1}", 
				Arrays.toString(dys), status));
		
		DynamicObject[] buzRecords = getBuzRecordDys(dys);
		if(null == buzRecords) {
			buzRecords = new DynamicObject[0];
		}
		DynamicObject[] newBills = getBillsWithoutRecord(dys, buzRecords);
		if(newBills.length > 0) {
			List<DynamicObject> buzRecordList = new ArrayList<>(Arrays.asList(buzRecords));
			// Records are created only for status H; other statuses on bills without records add
			// nothing for them.
			buzRecords = initRecordInfoOfTranIntention(newBills, status, buzRecordList);
		}
		
		// opdate and opperson are refreshed on every status change, not only when a record is
		// created.
		for(DynamicObject buzRecord : buzRecords) {
			//状态变更
			buzRecord.set("auditstatus", status);
			if(HRStringUtils.equals(status, "H")) {
				buzRecord.set("submitdate", new Date());
			}	
			buzRecord.set("opdate", new Date());
			buzRecord.set("opperson", PersonInitHelper.initPersonId());
		}
		
		if(buzRecords.length > 0) {
			buzRecordHelper.save(buzRecords);
		}
	}
	
	/**
	 * Appends TRA records for the new bills, only when status is H, to the list already holding
	 * the loaded records, and returns the whole list; with any other status it returns just the
	 * loaded records, which the caller relies on because it replaces its array with this result.
	 */
	private DynamicObject[] initRecordInfoOfTranIntention(DynamicObject[] dys, String status,
			List<DynamicObject> buzRecordList) {
		RequestContext.get().getUserId();
		
		for(DynamicObject dy : dys) {
			if(HRStringUtils.equals("H", status)) {
				DynamicObject buzRecord = getBuzRecordDy("TRA", dy);
				//关联实体信息
				String transfertype = dy.getString("transfertype");
				// Transfer type 1010 links the intra-transfer bill entity and 1020 the
				// cross-transfer one; any other value leaves relateentityname unset.
				if(HRStringUtils.equals("1010", transfertype)) {
					buzRecord.set("relateentityname", "hers_intratransferbill_mob");	
				}else if(HRStringUtils.equals("1020", transfertype)) {
					buzRecord.set("relateentityname", "hers_crosstransferbill_mob");
				}

				buzRecordList.add(buzRecord);	
			}
		}
		
		DynamicObject[] buzRecords = buzRecordList.toArray(new DynamicObject[buzRecordList.size()]);
		return buzRecords;
	}

	/**
	 * 关联对象业务办理处理
	 * @param dys
	 * @param opType
	 */
	public void processBuzRelation(DynamicObject[] dys, String opType) {
		logger.info(MessageFormat.format("addBuzRecord param, dys:{0}, opType:{1}", 
				Arrays.toString(dys), opType));
		
		//按转调意向单据分组
		Map<Long,List<DynamicObject>> relationBillMap = Arrays.stream(dys)
				.collect(Collectors.groupingBy(dy->dy.getLong("intention")));

		//关联单据业务单据ID=0 或者NULL 也就是的空单据的转调业务单据，不需要处理
		relationBillMap.remove(0L);
		relationBillMap.remove(null);
		
		// Only records whose buzbill is one of the remaining intention ids are touched.
		DynamicObject[] buzRecords = getBuzRecords(relationBillMap.keySet());
		if(null == buzRecords || buzRecords.length == 0) {
			return;
		}
		
		if(HRStringUtils.equals(opType, "submit") 
				|| HRStringUtils.equals(opType, "submiteffect")) {
			
			for(DynamicObject buzRecord : buzRecords) {
				// The lookup always finds a group because records were queried with these keys;
				// when several relation bills share one intention, the first in input order
				// becomes the linked bill.
				DynamicObject relationBill = relationBillMap.get(buzRecord.getLong("buzbill")).get(0);
				
				//是否展示关联单据超链接
				buzRecord.set("isshowrelatebill", YES);
				buzRecord.set("relatebill", relationBill.getPkValue());
				
				buzRecord.set("auditstatus", "I");
			}
			
		} else if (HRStringUtils.equals(opType, "unsubmit")) {
			
			for (DynamicObject buzRecord : buzRecords) {
				
				buzRecord.set("isshowrelatebill", NO);
				buzRecord.set("relatebill", 0L);
				// H returns the record to pending, sort 1000.
				buzRecord.set("auditstatus", "H");
			}
		}
		
		// For other op types the loaded records are saved unchanged, which only recomputes sort.
		if(buzRecords.length > 0) {
			buzRecordHelper.save(buzRecords);
		}
	}
}
