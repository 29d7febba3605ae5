/*
 * Scheduled task that recomputes service lengths, measured in years. execute runs four steps in a
 * fixed order. First it refreshes working-life rows from their start dates. It then hands
 * org-level lengths to PerOrgWorkLifeService. Next it recomputes employment-relation service
 * lengths. Last it recomputes enterprise and social work ages, reading group service lengths from
 * the org work-life entity. The third and fourth steps copy the values they write onto the
 * matching history row, found where the main row's vid equals the history row's id.
 */
package kd.hr.hers.business.task;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.file.service.perworklife.PerOrgWorkLifeService;

public class PersonWorkingLifeTask extends AbstractTask {
    
    private static Log logger = LogFactory.getLog(PersonWorkingLifeTask.class);
    private static final String HERS_PERORGWORKLIFE = "hers_perorgworklife";
    
    private static final String WORKLIFE_PAGE = "hers_perworkinglife";
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    	// All four steps share one transaction. Any exception marks it for rollback, so none of
    	// the steps' writes are kept. The exception is logged and rethrown.
    	try(TXHandle tx = TX.required()){
	
	        try{
	            logger.info("**********************计算服务年限定时任务开始******************");
	            //计算员工在本公司的服务年限
	            caculateWorkLife();
	            //计算员工在本组织的服务年限
	            caculateOrgWorkLife();
				//计算员工在本公司的服务年限（基于经历中的员工任职信息）
				calculateCompWorkLife();
				//计算员工在企业内年限
				reloadWorkLifeInfo();
	            logger.info("**********************计算服务年限定时任务结束*******************");
	        }catch (Exception e) {
	        	logger.error("**********************计算服务年限出错************************");
	        	logger.error(e);
	            tx.markRollback();
	            throw e;
	        }
    	}
    }

	
	/**
	 * 更新企业年限
	 */
	private void reloadWorkLifeInfo() {
		// Only rows with posstatus "1" are processed; the same filter also selects the history
		// rows.
		QFilter filter = new QFilter("posstatus", "=", "1");
		HRBaseServiceHelper workLifeHelper = new HRBaseServiceHelper("hers_perserlen");
		DynamicObject[] originalDys = workLifeHelper.query(
				"id,vid,person,joincomdate,adjustcomtime,comsercount,joinworktime,adjustworktime,socialworkage,group,modifier,modifytime",
				new QFilter[] { filter });

		// Rows lacking a person or a group are dropped, because both primary keys form the lookup
		// key used later.
		List<DynamicObject> dyList = Arrays.stream(originalDys)
				.filter(item -> null != item.getDynamicObject("person") && null != item.getDynamicObject("group"))
				.collect(Collectors.toList());
		DynamicObject[] dys = dyList.toArray(new DynamicObject[dyList.size()]);

		Set<Long> persons = Arrays.stream(dys).map(item -> (Long) item.getDynamicObject("person").getPkValue())
				.collect(Collectors.toSet());
		Set<Long> groups = Arrays.stream(dys).map(item -> (Long) item.getDynamicObject("group").getPkValue())
				.collect(Collectors.toSet());
		// Org work-life rows are fetched only for the collected persons, with the group ids
		// matched against adminorg.
		QFilter personFilter = new QFilter("person", "in", persons);
		QFilter groupFilter = new QFilter("adminorg", "in", groups);

		HRBaseServiceHelper orgWorkLifeHelper = new HRBaseServiceHelper(HERS_PERORGWORKLIFE);
		DynamicObject[] orgWorkLifeDys = orgWorkLifeHelper.queryOriginalArray(
				"person, adminorg, groupservicelength", new QFilter[] { personFilter, groupFilter });

		// The key is the person id text followed by the adminorg id text, e.g. person 101 and org
		// 2002 give "1012002"; calComserCont builds its key the same way, and on duplicate keys
		// the first value is kept.
		Map<String, BigDecimal> perAdm2SerLengthMap = Arrays.stream(orgWorkLifeDys).collect(Collectors.toMap(
				item -> item.getString("person") + item.getString("adminorg"),
				item -> item.getBigDecimal("groupservicelength"), (v1, v2) -> v1));

		HRBaseServiceHelper workLifeHisHelper = new HRBaseServiceHelper("hers_perserlenhis");
		DynamicObject[] hisDys = workLifeHisHelper.query(
				"id,comsercount,adjustworktime,socialworkage,modifier,modifytime", new QFilter[] { filter });
		// History rows are indexed by id so each main row can find its history through vid.
		Map<Long, DynamicObject> hisDyMap = getVidDyMap(hisDys);

		for (DynamicObject dy : dys) {
			BigDecimal comsercount = calComserCont(perAdm2SerLengthMap, dy);
			dy.set("comsercount", comsercount);

			// Social work age is the years since joinworktime plus adjustworktime, e.g. 3650 days
			// and an adjustment of 0.5 give 10.0 + 0.5 = 10.5.
			BigDecimal socialworkage = calworkAge(dy.getDate("joinworktime"));
			socialworkage = socialworkage.add(dy.getBigDecimal("adjustworktime"));
			dy.set("socialworkage", socialworkage);
			// Every recomputed row gets modifier 1 and the current time, on both the main and the
			// history entity.
			dy.set("modifier", 1);
			dy.set("modifytime", new Date());
			
			DynamicObject hisDy = hisDyMap.get(dy.getLong("vid"));
			if (null != hisDy) {

				hisDy.set("comsercount", comsercount);
				hisDy.set("socialworkage", socialworkage);
				hisDy.set("modifier", 1);
				hisDy.set("modifytime", new Date());
			}

		}
		// The main rows are saved first, then the history rows, both inside the task's single
		// transaction.
		workLifeHelper.save(dys);
		workLifeHisHelper.save(hisDys);
	}
	/**
	 * 
	 * @param perAdm2SerLengthMap 组织中的年限
	 * @param dy 员工的年限信息
	 * 按照组织年限 个人在本企业年限  没有则 以入司日期和 系统日期 计算年限  调差加上
	 * @return 企业年限
	 */
	private BigDecimal calComserCont(Map<String, BigDecimal> perAdm2SerLengthMap, DynamicObject dy) {
		// Looks up the group service length by the same person-plus-group key. If it is present it
		// is used as is; otherwise years are counted from joincomdate. adjustcomtime is added in
		// both cases, e.g. a stored 3.5 plus 0.5 gives 4.0, and 730 days since joining plus 0.5
		// gives 2.0 + 0.5 = 2.5.
		String key = String.valueOf(dy.getDynamicObject("person").getPkValue())
				+ String.valueOf(dy.getDynamicObject("group").getPkValue());
		BigDecimal comsercount = perAdm2SerLengthMap.get(key);
		if (null == comsercount) {
			comsercount = calworkAge(dy.getDate("joincomdate"));
		}
		comsercount = comsercount.add(dy.getBigDecimal("adjustcomtime"));
		return comsercount;
	}
	/**
	 * 计算年限  给定日期到当前时间的间隔
	 * @param date 开始日期
	 * @return 年限
	 */
	private BigDecimal calworkAge(Date date) {
		// A null date starts the count today, giving 0.0 years.
		if(date == null) {
			date = new Date();
		}
		Instant startInstant = date.toInstant();
		ZoneId zone = ZoneId.systemDefault();
		LocalDate startLocalDate = LocalDateTime.ofInstant(startInstant, zone).toLocalDate();
		long dayDiff = ChronoUnit.DAYS.between(startLocalDate, LocalDate.now());
		BigDecimal sumDays = new BigDecimal(dayDiff);
		// Days are divided by 365 and truncated to one decimal place, e.g. 800 days give 2.19...,
		// which becomes 2.1; leap days are not adjusted for.
		BigDecimal serviceLength = sumDays.divide(new BigDecimal("365"),1,BigDecimal.ROUND_DOWN);
		return serviceLength;
	}
	/**
	 * 计算员工在本公司的服务年限（基于EmpEntrel的开始日期-当前日期）
	 */
	private void calculateCompWorkLife(){
		//查询所有当前任职信息
		QFilter filter = new QFilter("businessstatus", "=","1");
		QFilter[] filters = {filter};
		HRBaseServiceHelper empentrelHelper = new HRBaseServiceHelper("hers_empentrel");
		DynamicObject[] dys = empentrelHelper.query("id,person,vid,servicelength,adjustlength,startdate,modifier,modifytime", filters);
		// The vids collected here limit the history query to rows whose id matches a current
		// relation.
		List<Long> vids = Arrays.stream(dys).map(item->(Long) item.get("vid")).collect(Collectors.toList());
		QFilter vidFilter = new QFilter("id", "in",vids);
		HRBaseServiceHelper empentrelhisHelper = new HRBaseServiceHelper("hers_empentrelhis");
		DynamicObject[] hisDys = empentrelhisHelper.query("id,person,servicelength,modifier,modifytime", new QFilter[]{vidFilter});
		Map<Long, DynamicObject> hisDyMap = getVidDyMap(hisDys);
		for (DynamicObject dy : dys){
			BigDecimal serviceLength = calServiceLength(dy);
			dy.set("servicelength", serviceLength);
			dy.set("modifier", 1);
			dy.set("modifytime", new Date());
			DynamicObject hisDy = hisDyMap.get(dy.getLong("vid"));

			if(null != hisDy){
				
				hisDy.set("servicelength",serviceLength);
				hisDy.set("modifier", 1);
				hisDy.set("modifytime", new Date());
			}
			
		}
		empentrelHelper.save(dys);
		empentrelhisHelper.save(hisDys);
	}
	
	/**
	 * Indexes rows by id for vid lookups; if two rows share an id, the later one wins.
	 */
	private Map<Long, DynamicObject> getVidDyMap(DynamicObject[] hisDys) {
		Map<Long, DynamicObject> hisDyMap = new HashMap<>(hisDys.length);
		for (DynamicObject hisDy : hisDys){
            hisDyMap.put(hisDy.getLong("id"), hisDy);
        }
		return hisDyMap;
	}
	/**
	 * 服务年限  开始日期到当前日期的间隔
	 */
	private BigDecimal calServiceLength(DynamicObject dy) {
		// A null startdate counts from today, giving 0.00. Days are divided by 365 and truncated
		// to two decimals, e.g. 800 days give 2.19. adjustlength is added only when it is not
		// null.
		Date startDate = dy.getDate("startdate");
		if(null == startDate){
			startDate = new Date();
		}
		Instant startInstant = startDate.toInstant();
		ZoneId zone = ZoneId.systemDefault();
		LocalDate startLocalDate = LocalDateTime.ofInstant(startInstant, zone).toLocalDate();
		long dayDiff = ChronoUnit.DAYS.between(startLocalDate, LocalDate.now());
		BigDecimal sumDays = new BigDecimal(dayDiff);
		BigDecimal serviceLength = sumDays.divide(new BigDecimal("365"),2,BigDecimal.ROUND_DOWN);
		BigDecimal adjustlength = dy.getBigDecimal("adjustlength");
		if(null != adjustlength){
			serviceLength = serviceLength.add(adjustlength);
		}
		return serviceLength;
	}

	private void caculateOrgWorkLife() {
		// The whole org-level calculation is done by PerOrgWorkLifeService; this task only fixes
		// when it runs in the sequence.
		PerOrgWorkLifeService.getInstance().calculateAllOrgWorkLifeByRule();
		
	}
	
	/**
     * 计算员工在本公司的服务年限
     */
    private void caculateWorkLife() {
        // Rows whose event is 0 are deleted before anything else in this step.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(WORKLIFE_PAGE);
        //删除event为0的记录
        helper.deleteByFilter(new QFilter[] {new QFilter("event", "=", 0L)});


        QFilter filter = new QFilter("posstatus", "=","1");
        QFilter[] filters = {filter};
        String perWorkLifePro = "id,person,adminorg,startdate,enddate,servicelength,posstatus,sourceop,modifier,modifytime";
        DynamicObject[] perWorkLifeDys = helper.query(perWorkLifePro, filters);
        // With no active rows there is nothing to update, so the step ends here.
        if (perWorkLifeDys == null || perWorkLifeDys.length < 1) {
            return;
        }
        for (DynamicObject dy : perWorkLifeDys) {
            Date startDate = dy.getDate("startdate");
            BigDecimal serviceLengthOri=dy.getBigDecimal("servicelength");
            if (startDate == null) {
                // A row without a startdate keeps its stored length.
                continue;
            }
            Instant startInstant = startDate.toInstant();
            ZoneId zone = ZoneId.systemDefault();
            LocalDate startLocalDate = LocalDateTime.ofInstant(startInstant, zone).toLocalDate();
            long dayDiff = ChronoUnit.DAYS.between(startLocalDate, LocalDate.now());
            BigDecimal sumDays = new BigDecimal(dayDiff);
            //根据开始日期到当前时间的间隔天数/365 得到服务年限（年为单位）
            BigDecimal serviceLength = sumDays.divide(new BigDecimal("365"),2,BigDecimal.ROUND_HALF_UP);
            // An unchanged length leaves the row untouched, so modifier and modifytime change only
            // when the value does.
            if (serviceLength == null || serviceLength.compareTo(serviceLengthOri) == 0) {
                continue;
            }
            
            dy.set("servicelength", serviceLength);
            dy.set("modifier", 1);
            dy.set("modifytime", new Date());
        }
        // The whole array is written back with update, including rows that were skipped or left
        // unchanged.
        helper.update(perWorkLifeDys);
    }
}
